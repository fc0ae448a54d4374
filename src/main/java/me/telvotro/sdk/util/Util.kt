/*
 * Builds lazy values whose initializer runs once, guarded by a lock.
 */
package me.telvotro.sdk.util

object Util {
    fun <T> sLazy(function: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, function)
}
