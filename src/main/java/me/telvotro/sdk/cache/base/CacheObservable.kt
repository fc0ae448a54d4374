/*
 * Merges an optional cache read and a network request into one stream of Result values, flagged by
 * source. get turns the cache read into an Observable and subscribes to both sources in one
 * emitter. The two observers share flags for completion, errors and whether the network has
 * delivered, and check each other's flags, so the stream completes only after both sides finish.
 * Each network value is written to the cache before it is emitted.
 */
package me.telvotro.sdk.cache.base

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import me.telvotro.sdk.request.base.ServiceGenerator

object CacheObservable {

    // Emits the cached value (if any) followed by the network value; completes once both sources are done.
    fun <T> get(resultCache: ResultCache<T>?, observable: Observable<T>): Observable<Result<T>> {
        // Single, Maybe and Flowable reads become an Observable so one observer handles all of
        // them; any other ResultCache subtype, or a null read, gives no cache side.
        val observableCache: Observable<T>? = when (resultCache) {
            null -> {
                null
            }
            is ResultCacheFlowable -> {
                resultCache.readFromCache()?.toObservable()
            }
            is ResultCacheMaybe -> {
                resultCache.readFromCache()?.toObservable()
            }
            is ResultCacheObservable -> {
                resultCache.readFromCache()
            }
            is ResultCacheSingle -> {
                resultCache.readFromCache()?.toObservable()
            }
            else -> {
                null
            }
        }
        return Observable.create(object : ObservableOnSubscribe<Result<T>> {
            override fun subscribe(emitter: ObservableEmitter<Result<T>>) {
                var mCacheThrowable: Throwable? = null
                var isCacheCompleted: Boolean = false
                var mThrowable: Throwable? = null
                var hasResult: Boolean = false
                var isCompleted: Boolean = false
                // Both subscriptions join this composite, so disposing the returned stream cancels
                // the cache read and the network request together.
                val disposables = CompositeDisposable()
                emitter.setDisposable(disposables)
                // Without a cache source there is nothing to wait for on the cache side
                if (observableCache == null) {
                    isCacheCompleted = true
                }
                // A cache read that takes longer than ServiceGenerator.TIMEOUT TIME_UNIT fails with a
                // timeout and is handled as a cache error.
                observableCache?.timeout(ServiceGenerator.TIMEOUT, ServiceGenerator.TIME_UNIT)?.subscribe(object : Observer<T> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: T) {
                        // Cache values that arrive after a network value are dropped: if the
                        // network emits B before the cache emits A, only Result(false, B) is
                        // delivered.
                        if (!hasResult) {
                            mThrowable?.let { emitter.tryOnError(it) } ?: emitter.onNext(Result(true, t))
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        mCacheThrowable = throwable
                        // The network error wins; the cache error is surfaced only if the network
                        // had already completed.
                        mThrowable?.let { emitter.tryOnError(it) } ?: run {
                            if (isCompleted) {
                                emitter.tryOnError(throwable)
                                emitter.onComplete()
                            }
                        }
                    }

                    override fun onComplete() {
                        isCacheCompleted = true
                        mThrowable?.let { emitter.tryOnError(it) }
                        if (isCompleted) {
                            emitter.onComplete()
                        }
                    }

                })
                observable
                    .switchIfEmpty { observer ->
                        isCompleted = true
                        if (isCacheCompleted || mCacheThrowable != null) {
                            emitter.onComplete()
                        }
                        observer.onComplete()
                    }
                    .subscribe(object : Observer<T> {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(t: T) {
                            hasResult = true
                            // hasResult is set first, then the value is cached, then emitted.
                            resultCache?.insertToCache(t)
                            emitter.onNext(Result(false, t))
                        }

                        override fun onError(throwable: Throwable) {
                            mThrowable = throwable
                            // If the cache already failed or completed, the network error goes out
                            // now; otherwise it waits in mThrowable for the cache observer.
                            mCacheThrowable?.let {
                                emitter.tryOnError(throwable)
                            } ?: run {
                                if (isCacheCompleted) {
                                    emitter.tryOnError(throwable)
                                    emitter.onComplete()
                                }
                            }
                        }

                        override fun onComplete() {
                            isCompleted = true
                            // A failed cache read counts as finished here, so its error is dropped
                            // and the stream completes normally.
                            if (isCacheCompleted || mCacheThrowable != null) {
                                emitter.onComplete()
                            }
                        }
                    })
            }
        })
    }
}
