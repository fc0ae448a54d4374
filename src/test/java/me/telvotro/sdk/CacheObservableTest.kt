/*
 * Pins the emission rules of CacheObservable.get through two PublishSubjects that let each test
 * choose when the cache and network sides emit. The cache value comes first and the network value
 * second, and only the network value is written back. Cache values arriving after the network one
 * are dropped. Cache errors are swallowed, and a network error is held until the cache side emits
 * or completes. Subscriptions are cold, and disposing one releases both sides. The last test
 * covers the CacheObservable in me.telvotro.sdk.cache, which emits plain values instead of Result
 * wrappers.
 */
package me.telvotro.sdk

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import me.telvotro.sdk.cache.base.CacheObservable
import me.telvotro.sdk.cache.base.Result
import me.telvotro.sdk.cache.base.ResultCacheObservable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CacheObservableTest {
    /**
     * Records every insertToCache call, in order.
     */
    private val written = ArrayList<String>()
    private val cacheSide = PublishSubject.create<String>()
    private val networkSide = PublishSubject.create<String>()

    /**
     * Wraps any Observable as the cache side; insertToCache only records what it is given.
     */
    private fun cache(source: Observable<String>) = object : ResultCacheObservable<String> {
        override fun readFromCache() = source
        override fun insertToCache(result: String) {
            written += result
        }
    }

    /**
     * Emitted Results are compared to these by equality: true marks a cache value, false a network
     * value.
     */
    private val cacheResult = Result(true, "c")
    private val networkResult = Result(false, "n")

    @Test
    fun cacheComesFirstAndLateCacheItemsAreDropped() {
        // When both sides emit at once, the cache value comes first, and only the network value is
        // written back.
        CacheObservable.get(cache(Observable.just("c")), Observable.just("n")).test()
            .assertResult(cacheResult, networkResult)
        assertEquals(listOf("n"), written)

        // The cache side here emits only after the network result was delivered, so its "c" is
        // dropped.
        val observer = CacheObservable.get(cache(cacheSide), Observable.just("n")).test()
        cacheSide.onNext("c")
        cacheSide.onComplete()
        observer.assertResult(networkResult)

        // A null cache leaves just the network value.
        CacheObservable.get(null, Observable.just("n")).test().assertResult(networkResult)
        // Two empty sides complete without any item.
        CacheObservable.get(cache(Observable.empty()), Observable.empty<String>()).test().assertResult()
    }

    @Test
    fun errorPaths() {
        val failure = IOException("network")
        // The cache value is still delivered before the network error.
        CacheObservable.get(cache(Observable.just("c")), Observable.error<String>(failure)).test()
            .assertFailure(IOException::class.java, cacheResult)

        // A failing cache side is ignored, and the network value follows normally.
        CacheObservable.get(cache(Observable.error(IllegalStateException())), Observable.just("n")).test()
            .assertResult(networkResult)

        // The network fails first; the error stays pending until the cache side emits.
        var observer = CacheObservable.get(cache(cacheSide), networkSide).test()
        networkSide.onError(failure)
        observer.assertNoErrors()
        cacheSide.onNext("c")
        // The late cache item is not delivered; only the error arrives.
        observer.assertFailure(IOException::class.java)

        // A fresh subject that can complete without ever emitting.
        val emptyCacheSide = PublishSubject.create<String>()
        observer = CacheObservable.get(cache(emptyCacheSide), Observable.error(failure)).test()
        emptyCacheSide.onComplete()
        observer.assertFailure(IOException::class.java)

        // When both sides fail, the network error is the one reported.
        observer = CacheObservable.get(cache(Observable.error(IllegalStateException())), Observable.error(failure)).test()
        observer.assertFailure(IOException::class.java)
    }

    @Test
    fun eachSubscriptionRunsAloneAndDisposingStopsBothSides() {
        // One Observable subscribed twice runs both sides again each time.
        val observable = CacheObservable.get(cache(Observable.just("c")), Observable.just("n"))
        observable.test().assertResult(cacheResult, networkResult)
        observable.test().assertResult(cacheResult, networkResult)

        // Disposing right away must leave neither subject with an observer.
        CacheObservable.get(cache(cacheSide), networkSide).test().dispose()
        assertFalse(cacheSide.hasObservers() || networkSide.hasObservers())
    }

    /**
     * Same recording wrapper, but for the ResultCacheObservable type in me.telvotro.sdk.cache.
     */
    private fun sourceFirstCache(source: Observable<String>) = object : me.telvotro.sdk.cache.ResultCacheObservable<String> {
        override fun readFromCache() = source
        override fun insertToCache(result: String) {
            written += result
        }
    }

    @Test
    fun sourceFirstCacheObservable() {
        // The network error is reported once the cache side completes empty.
        val observer = me.telvotro.sdk.cache.CacheObservable[sourceFirstCache(cacheSide), Observable.error(IOException())].test()
        cacheSide.onComplete()
        observer.assertFailure(IOException::class.java)

        // With an empty network side only the raw cache value "c" comes out, and a second
        // subscription repeats it.
        val observable = me.telvotro.sdk.cache.CacheObservable[sourceFirstCache(Observable.just("c")), Observable.empty()]
        observable.test().assertResult("c")
        observable.test().assertResult("c")

        // cacheSide has already completed above, so a new subject is needed for the dispose check
        // to mean anything.
        val otherCacheSide = PublishSubject.create<String>()
        me.telvotro.sdk.cache.CacheObservable[sourceFirstCache(otherCacheSide), networkSide].test().dispose()
        assertFalse(otherCacheSide.hasObservers() || networkSide.hasObservers())
    }
}
