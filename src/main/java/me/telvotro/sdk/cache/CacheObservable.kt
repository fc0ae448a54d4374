/*
 * Merges a live source Observable with whatever a ResultCache can read back, so subscribers can
 * see cached values before fresh ones. get picks the cache stream by which read interface the
 * cache implements, and turns Flowable, Maybe and Single reads into an Observable. Each
 * subscription runs the source and the cache side by side into one emitter. Shared flags decide
 * which side may still emit and when the result ends. Source values are written back through
 * insertToCache.
 */
package me.telvotro.sdk.cache

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import me.telvotro.sdk.request.base.ServiceGenerator

object CacheObservable {
    /**
     * With a null resultCache, or one that implements none of the four read interfaces, cache is
     * null and only the source drives the result.
     */
    operator fun <T : Any> get(resultCache: ResultCache<T>?, observable: Observable<T>): Observable<T> {
        val cache = when (resultCache) {
            is ResultCacheFlowable<T> -> resultCache.readFromCache()?.toObservable()
            is ResultCacheMaybe<T> -> resultCache.readFromCache()?.toObservable()
            is ResultCacheObservable<T> -> resultCache.readFromCache()
            is ResultCacheSingle<T> -> resultCache.readFromCache()?.toObservable()
            else -> null
        }
        // Emits cached results until the source delivers its own, and completes once both sides are done.
        return Observable.create { emitter: ObservableEmitter<T> ->
            // These flags sit inside create, so every subscription to the returned Observable has
            // its own.
            var hasResult = false
            var isCompleted = false
            var isCacheCompleted = false
            var mThrowable: Throwable? = null
            var mCacheThrowable: Throwable? = null
            val disposables = CompositeDisposable()
            emitter.setDisposable(disposables)
            // With no cache stream, the cache side counts as already finished, so the source's own
            // completion is enough to complete the emitter.
            if (cache == null) {
                isCacheCompleted = true
            }
            observable
                .switchIfEmpty(ObservableSource<T> { observer ->
                    isCompleted = true
                    if (isCacheCompleted || mCacheThrowable != null) {
                        emitter.onComplete()
                    }
                    observer.onComplete()
                })
                .subscribe(object : Observer<T> {
                    override fun onSubscribe(d: Disposable) { disposables.add(d) }

                    override fun onNext(t: T) {
                        hasResult = true
                        // Each live item is handed to insertToCache before it reaches the
                        // subscriber.
                        resultCache?.insertToCache(t)
                        emitter.onNext(t)
                    }

                    override fun onError(throwable: Throwable) {
                        mThrowable = throwable
                        // The error is forwarded at once only if the cache has already finished or
                        // failed; otherwise it waits in mThrowable for the cache callbacks to
                        // deliver it.
                        if (mCacheThrowable != null) {
                            emitter.tryOnError(throwable)
                        } else if (isCacheCompleted) {
                            emitter.tryOnError(throwable)
                            emitter.onComplete()
                        }
                    }

                    override fun onComplete() {
                        isCompleted = true
                        if (isCacheCompleted || mCacheThrowable != null) {
                            emitter.onComplete()
                        }
                    }
                })
            // A cache silent past TIMEOUT TIME_UNIT fails with a TimeoutException through onError.
            cache?.timeout(ServiceGenerator.TIMEOUT, ServiceGenerator.TIME_UNIT)?.subscribe(object : Observer<T> {
                override fun onSubscribe(d: Disposable) { disposables.add(d) }

                override fun onNext(t: T) {
                    // Cached items stop reaching the subscriber once the source has emitted
                    // anything; e.g. cache yields A, source yields B, and then a late cached C is
                    // dropped.
                    if (!hasResult) {
                        // If the source has already failed, a cached item delivers that stored
                        // error instead of being emitted.
                        if (mThrowable != null) {
                            mThrowable?.let { emitter.tryOnError(it) }
                        } else {
                            emitter.onNext(t)
                        }
                    }
                }

                override fun onError(throwable: Throwable) {
                    mCacheThrowable = throwable
                    // A source error takes precedence; the cache's own error is surfaced only
                    // after the source has completed without error.
                    if (mThrowable != null) {
                        mThrowable?.let { emitter.tryOnError(it) }
                    } else if (isCompleted) {
                        emitter.tryOnError(throwable)
                        emitter.onComplete()
                    }
                }

                override fun onComplete() {
                    isCacheCompleted = true
                    // Delivers a source error that was held back while the cache was still
                    // running.
                    mThrowable?.let { emitter.tryOnError(it) }
                    if (isCompleted) {
                        emitter.onComplete()
                    }
                }
            })
        }
    }
}
