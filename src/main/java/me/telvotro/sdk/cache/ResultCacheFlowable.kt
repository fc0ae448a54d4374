/*
 * Cache read back as a Flowable, which CacheObservable converts to Observable.
 */
package me.telvotro.sdk.cache

import io.reactivex.Flowable

interface ResultCacheFlowable<R : Any> : ResultCache<R> {
    fun readFromCache(): Flowable<R>?
}
