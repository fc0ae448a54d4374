/*
 * Pairs a value with whether the cache or the network produced it.
 */
package me.telvotro.sdk.cache.base

data class Result<R>(val isCacheResult: Boolean, val result: R)
