/*
 * Write side of a cache; CacheObservable.get inserts each network value here.
 */
package me.telvotro.sdk.cache.base

interface ResultCache<R> {
    fun insertToCache(result: R)
}
