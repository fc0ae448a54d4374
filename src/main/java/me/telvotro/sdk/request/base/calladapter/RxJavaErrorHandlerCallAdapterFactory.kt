/*
 * Wraps Retrofit's RxJava2 call adapter factory so that Single, Maybe, Completable, Observable and
 * Flowable results replace any error with IdentifyException.get of that error. get lets the
 * RxJava2 factory pick an adapter for the return type and wraps whatever it returns. adapt then
 * lets the wrapped adapter build the reactive type and attaches the matching onErrorResumeNext.
 * Callers therefore only ever see the converted exception, whether it comes from HTTP or I/O.
 */
package me.telvotro.sdk.request.base.calladapter

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.reflect.Type
import me.telvotro.sdk.exception.IdentifyException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * The private constructor leaves create as the only way to obtain an instance.
 */
internal class RxJavaErrorHandlerCallAdapterFactory private constructor() : CallAdapter.Factory() {
    private val rxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()

    companion object {
        fun create(): CallAdapter.Factory = RxJavaErrorHandlerCallAdapterFactory()
    }

    /**
     * Returns null when the RxJava2 factory does not handle the return type, so Retrofit moves on
     * to its next factory.
     */
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // The cast lets the wrapper treat every adapter as taking and returning Any; the concrete
        // type is recovered in adapt.
        @Suppress("UNCHECKED_CAST")
        val callAdapter = rxJava2CallAdapterFactory.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>?
        return callAdapter?.let { ErrorHandlerCallAdapter(it) }
    }

    private class ErrorHandlerCallAdapter(private val callAdapter: CallAdapter<Any, Any>) : CallAdapter<Any, Any> {

        /**
         * The response body type is unchanged, so converters still see the real type.
         */
        override fun responseType(): Type = callAdapter.responseType()

        /**
         * Each branch re-emits the error on the same reactive type through IdentifyException.get.
         * Any other value is returned untouched.
         */
        override fun adapt(call: Call<Any>): Any {
            return when (val adapted = callAdapter.adapt(call)) {
                is Single<*> -> adapted.onErrorResumeNext { t: Throwable -> Single.error(IdentifyException.get(t)) }
                is Maybe<*> -> adapted.onErrorResumeNext { t: Throwable -> Maybe.error(IdentifyException.get(t)) }
                is Completable -> adapted.onErrorResumeNext { Completable.error(IdentifyException.get(it)) }
                is Observable<*> -> adapted.onErrorResumeNext { t: Throwable -> Observable.error(IdentifyException.get(t)) }
                is Flowable<*> -> adapted.onErrorResumeNext { t: Throwable -> Flowable.error(IdentifyException.get(t)) }
                else -> adapted
            }
        }
    }
}
