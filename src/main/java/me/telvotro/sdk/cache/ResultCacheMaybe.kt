/*
 * Cache read back as a Maybe, which CacheObservable converts to Observable.
 */
package me.telvotro.sdk.cache

import io.reactivex.Maybe

interface ResultCacheMaybe<R : Any> : ResultCache<R> {
    fun readFromCache(): Maybe<R>?
}
