/*
 * Cache read back as a Single, which CacheObservable converts to Observable.
 */
package me.telvotro.sdk.cache

import io.reactivex.Single

interface ResultCacheSingle<R : Any> : ResultCache<R> {
    fun readFromCache(): Single<R>?
}
