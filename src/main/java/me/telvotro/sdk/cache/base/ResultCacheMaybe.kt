/*
 * Cache read as a Maybe; an empty cache completes without a value.
 */
package me.telvotro.sdk.cache.base

import io.reactivex.Maybe

interface ResultCacheMaybe<R> : ResultCache<R> {
    fun readFromCache(): Maybe<R>?
}
