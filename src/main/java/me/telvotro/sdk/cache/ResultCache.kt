/*
 * Lets a cache store each fresh result that CacheObservable emits.
 */
package me.telvotro.sdk.cache

interface ResultCache<R : Any> {
    fun insertToCache(result: R)
}
