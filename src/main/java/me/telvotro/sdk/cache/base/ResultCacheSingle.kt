/*
 * Cache read as a Single, giving one cached value or an error.
 */
package me.telvotro.sdk.cache.base

import io.reactivex.Single

interface ResultCacheSingle<R>: ResultCache<R> {
    fun readFromCache(): Single<R>?
}
