/*
 * Test support shared by the API tests. ApiTest starts a fresh MockWebServer per test, queues
 * canned replies, and reads back the requests the SDK sent. TestCache implements every cache
 * interface in one object. It stores list pages in a map keyed by name and records each change
 * hook as a line of text in calls. Tests seed stored, call an API with withCache, and then check
 * both the emitted results and what the SDK wrote back. Replies are served in the order they were
 * queued, one per request.
 */
package me.telvotro.sdk

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.reactivex.Maybe
import io.reactivex.processors.BehaviorProcessor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import me.telvotro.sdk.cache.ChannelCache
import me.telvotro.sdk.cache.PostCache
import me.telvotro.sdk.cache.TelvotroSdkCache
import me.telvotro.sdk.cache.UserCache
import me.telvotro.sdk.cache.base.ResultCacheFlowable
import me.telvotro.sdk.cache.base.ResultCacheMaybe
import me.telvotro.sdk.entity.AvatarEntity
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.CoverEntity
import me.telvotro.sdk.entity.PostEntity
import me.telvotro.sdk.entity.UserEntity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before

/** Runs each test against a MockWebServer that the SDK reaches through telvotro.baseUrl. */
abstract class ApiTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own server.
     */
    val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // Subclasses build the SDK lazily, so it is created only after this property points at the
        // running server.
        System.setProperty("telvotro.baseUrl", server.url("/apiv1/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Queues one reply; the defaults give an empty 200 body, as used for Completable calls.
     */
    fun reply(body: String = "", code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Waits up to five seconds. If nothing arrived, the non-null assertion fails the test.
     */
    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Formats a request as method, path and body separated by spaces. An empty body leaves a
     * trailing space, as in "GET /apiv1/channel/5/ ".
     */
    fun sent(): String = request().let { "${it.method} ${it.path} ${it.body.readUtf8()}" }

    /**
     * Builds a JWT carrying only an id claim, signed with HMAC256 under a fixed test secret.
     */
    fun token(id: String): String = JWT.create().withClaim("id", id).sign(Algorithm.HMAC256("test"))
}

/** The caller's cache, as an SDK user would write it: pages by key, and every change hook recorded. */
class TestCache : TelvotroSdkCache, UserCache, ChannelCache, PostCache {
    /**
     * All three sub-caches are this object, so every hook lands in the same calls list.
     */
    override val userCache get() = this
    override val channelCache get() = this
    override val postCache get() = this

    /**
     * Pages are keyed by name only. skip and take are ignored, so every page of one list shares a
     * key.
     */
    val stored = HashMap<String, Any>()
    /**
     * A copy-on-write list, so hooks that run on another thread can append while the test thread
     * reads.
     */
    val calls = CopyOnWriteArrayList<String>()
    /**
     * Replays the latest user to each new subscriber of currentUser.
     */
    val user = BehaviorProcessor.create<UserEntity>()

    @Suppress("UNCHECKED_CAST")
    fun <T> maybe(key: String) = object : ResultCacheMaybe<T> {
        override fun readFromCache(): Maybe<T> = Maybe.fromCallable { stored[key] as T? }
        override fun insertToCache(result: T) {
            stored[key] = result as Any
        }
    }

    /**
     * Reads follow the processor, and inserting a user emits it to current readers.
     */
    override fun currentUser() = object : ResultCacheFlowable<UserEntity> {
        override fun readFromCache() = user
        override fun insertToCache(result: UserEntity) = user.onNext(result)
    }

    override fun deleteUserById(userId: Long) { calls += "deleteUserById $userId" }
    override fun insert(userEntity: UserEntity) { calls += "insert ${userEntity.id}" }
    override fun deleteAllMyChannels() { calls += "deleteAllMyChannels" }

    /**
     * Only newChannels is backed by storage; the channel reads below return null, so ChannelApi
     * serves them from the network alone.
     */
    override fun newChannels(skip: Int, take: Int) = maybe<List<ChannelEntity>>("newChannels")
    override fun channelById(channelId: Long) = null
    override fun channelByMaskedName(channelMaskedName: String) = null
    override fun myChannels(skip: Int, take: Int) = null
    override fun myLastUsedChannels(skip: Int, take: Int) = null
    override fun externalLink(channelId: Long) = null
    override fun updateTitleAndShortDesc(channelId: Long, title: String, shortDesc: String?) {
        calls += "updateTitleAndShortDesc $channelId $title $shortDesc"
    }
    override fun updateAvatar(channelId: Long, avatar: AvatarEntity?) { calls += "updateAvatar $channelId ${avatar?.id}" }
    override fun updateCover(channelId: Long, cover: CoverEntity?) { calls += "updateCover $channelId ${cover?.id}" }
    override fun updateLocation(channelId: Long, address: String?, postalCode: String?, mapLat: Double?, mapLng: Double?, mapZoom: Double?) {
        calls += "updateLocation $channelId $address $postalCode $mapLat $mapLng $mapZoom"
    }

    /**
     * The keys match those in PostApiTest's lists: day, week, month, channel plus its id, and tag
     * plus the tag.
     */
    override fun dayMostViewedPosts(skip: Int, take: Int) = maybe<List<PostEntity>>("day")
    override fun weekMostViewedPosts(skip: Int, take: Int) = maybe<List<PostEntity>>("week")
    override fun monthMostViewedPosts(skip: Int, take: Int) = maybe<List<PostEntity>>("month")
    override fun channelPosts(channelId: Long, skip: Int, take: Int) = maybe<List<PostEntity>>("channel$channelId")
    override fun hashtagPosts(hashtag: String, skip: Int, take: Int) = maybe<List<PostEntity>>("tag$hashtag")
    override fun updateChannel(channel: ChannelEntity) { calls += "updateChannel ${channel.id}" }
}
