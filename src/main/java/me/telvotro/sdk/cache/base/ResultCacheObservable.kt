/*
 * Cache read as an Observable, used by CacheObservable.get without conversion.
 */
package me.telvotro.sdk.cache.base

import io.reactivex.Observable

interface ResultCacheObservable<R>: ResultCache<R> {
    fun readFromCache(): Observable<R>?
}
