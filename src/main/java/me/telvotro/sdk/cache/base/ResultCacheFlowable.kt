/*
 * Cache read as a Flowable; a null read means network only.
 */
package me.telvotro.sdk.cache.base

import io.reactivex.Flowable

interface ResultCacheFlowable<R>: ResultCache<R> {
    fun readFromCache(): Flowable<R>?
}
