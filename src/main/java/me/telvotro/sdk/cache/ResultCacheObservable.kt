/*
 * Cache read back as an Observable, which CacheObservable uses unconverted.
 */
package me.telvotro.sdk.cache

import io.reactivex.Observable

interface ResultCacheObservable<R : Any> : ResultCache<R> {
    fun readFromCache(): Observable<R>?
}
