/*
 * Drives ChannelApi against the mock server and checks, for each call, the decoded result, the
 * exact request line sent, and the hooks recorded in TestCache. Replies are queued before the
 * calls and consumed in request order, so the order of reply calls must match the order of API
 * calls. Upload tests write a temporary file large enough to yield several progress items before
 * the final one. Cache-aware reads are checked by seeding stored and expecting the cache value
 * first, then the network value, then the network value written back.
 */
package me.telvotro.sdk

import io.reactivex.Flowable
import java.io.File
import me.telvotro.sdk.api.ChannelApi
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.exception.NetworkConnectionException
import me.telvotro.sdk.exception.NotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelApiTest : ApiTest() {
    /**
     * A new TestCache per test, so calls starts empty.
     */
    private val cache = TestCache()
    /**
     * Built on first use, after startServer has set the base URL.
     */
    private val channelApi by lazy { TelvotroSdk("t", cache).channelApi }

    /**
     * Reduces channels to their ids, e.g. [{"id":1},{"id":2}] becomes [1, 2].
     */
    private fun ids(channels: List<ChannelEntity>) = channels.map { it.id }

    @Test
    fun newChannelsWithAndWithoutCache() {
        reply("""[{"id":1},{"id":2}]""")
        assertEquals(listOf(1L, 2L), ids(channelApi.newChannels(0, 2).blockingGet()))
        // The plain read sends one GET with sort -createdAt,id and the given skip and take.
        assertEquals("GET /apiv1/channel/?sort=-createdAt,id&skip=0&take=2 ", sent())

        // Seeds the key that TestCache.newChannels reads.
        cache.stored["newChannels"] = listOf(ChannelEntity().apply { id = 1 })
        reply("""[{"id":3}]""")
        val results = channelApi.newChannels(0, 2, true).toList().blockingGet()
        // The cache page [1] is emitted first and the network page [3] second.
        assertEquals(listOf(true to listOf(1L), false to listOf(3L)), results.map { it.isCacheResult to ids(it.result) })
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(3L), ids(cache.stored["newChannels"] as List<ChannelEntity>))
    }

    @Test
    fun searchByTitleAndName() {
        // Both replies are queued first. The title search consumes the first one and the name
        // search the second.
        reply("""[{"id":1,"title":"Abc"}]""")
        reply("""[{"id":2,"name":"abc"}]""")
        assertEquals("Abc", channelApi.channelsByTitle(0, 2, "ab").blockingGet()[0].title)
        assertEquals("abc", channelApi.channelsByName(0, 2, "ab").blockingGet()[0].name)
        // The search term goes in the title or name query parameter, encoded as shown, sorted by
        // title,createdAt,id.
        assertEquals("GET /apiv1/channel/?sort=title,createdAt,id&skip=0&take=2&title=%25%7Eab ", sent())
        assertEquals("GET /apiv1/channel/?sort=title,createdAt,id&skip=0&take=2&name=%25%7Eab ", sent())
    }

    @Test
    fun channelByIdAndByMaskedName() {
        reply("""{"id":5,"title":"T"}""")
        reply("""[{"id":6,"name":"abc"}]""")
        reply("[]")
        assertEquals("T", channelApi.channel(5).blockingGet().title)
        assertEquals(6L, channelApi.channel("abc").blockingGet().id)
        // Completable.blockingGet returns the error instead of throwing it, so its type can be
        // checked.
        assertTrue(channelApi.channel("none").ignoreElement().blockingGet() is IndexOutOfBoundsException)
        assertEquals("GET /apiv1/channel/5/ ", sent())
        // Lookup by name is a list query on name; the first match is the channel.
        assertEquals("GET /apiv1/channel/?name=abc ", sent())
        assertEquals("GET /apiv1/channel/?name=none ", sent())
    }

    @Test
    fun myChannelsAndLastUsed() {
        reply("""[{"id":1}]""")
        reply("""[{"id":2}]""")
        assertEquals(listOf(1L), ids(channelApi.myChannels(0, 5).blockingGet()))
        assertEquals(listOf(2L), ids(channelApi.myLastUsedChannels(0, 5).blockingGet()))
        // Both lists live under member/channel, sorted by title or by -lastPostInsertedAt,id
        // respectively.
        assertEquals("GET /apiv1/member/channel/?sort=title&skip=0&take=5 ", sent())
        assertEquals("GET /apiv1/member/channel/?sort=-lastPostInsertedAt,id&skip=0&take=5 ", sent())
    }

    @Test
    fun createChannel() {
        reply("""{"id":5,"title":"My T","name":"myt"}""")
        assertEquals(5L, channelApi.createNewChannel("My T", "myt").blockingGet().id)
        // Creation is form-encoded, with the space in the title sent as %20.
        assertEquals("POST /apiv1/channel/ title=My%20T&name=myt", sent())
    }

    @Test
    fun updateTitleAndShortDescTellsTheCache() {
        reply("""{"id":5,"title":"T","description":"D"}""")
        assertEquals("D", channelApi.updateTitleAndShortDesc(5, "T", "D").blockingGet().description)
        // The title update is a PUT with a JSON body.
        assertEquals("""PUT /apiv1/channel/5/ {"title":"T","description":"D"}""", sent())
        // The channel cache hook runs before the post cache hook, and the latter gets the returned
        // channel id.
        assertEquals(listOf("updateTitleAndShortDesc 5 T D", "updateChannel 5"), cache.calls)
    }

    /**
     * Shared check for avatar and cover. part is the JSON and multipart field name, and call runs
     * the matching ChannelApi method.
     */
    private fun checkImage(part: String, call: (ChannelApi, String?) -> Flowable<out ProgressEntity<*>>) {
        val file = File.createTempFile("image", ".png").apply {
            deleteOnExit()
            // 30000 bytes, so the upload reports several progress steps before completing.
            writeBytes(ByteArray(30000))
        }
        reply("""{"id":5,"$part":{"id":8,"url":"/i/8"}}""")
        // This second reply answers the null-path call below.
        reply("""{"id":5,"$part":null}""")
        val items = call(channelApi, file.path).toList().blockingGet()
        // Every item before the last has progress below 1 and no result.
        assertTrue(items.size > 1 && items.dropLast(1).all { it.progress < 1 && it.result == null })
        assertEquals(1.0, items.last().progress, 0.0)
        assertTrue(items.last().result != null)
        val upload = request()
        assertEquals("PUT /apiv1/channel/5/", "${upload.method} ${upload.path}")
        // The file travels as a multipart part named after the field, with the temp file's name.
        assertTrue(upload.body.readUtf8().contains("name=\"$part\"; filename=\"${file.name}\""))

        // A null path emits exactly one item, at progress 1.0 with a null result, and sends the
        // field as JSON null.
        assertEquals(listOf(ProgressEntity(1.0, null)), call(channelApi, null).toList().blockingGet())
        assertEquals("""PUT /apiv1/channel/5/ {"$part":null}""", sent())
    }

    @Test
    fun avatarUploadAndDelete() {
        checkImage("avatar") { api, path -> api.updateChannelAvatar(5, path) }
        // The cache saw image id 8 from the upload and null from the removal.
        assertEquals(listOf("updateAvatar 5 8", "updateAvatar 5 null"), cache.calls)
    }

    @Test
    fun coverUploadAndDelete() {
        checkImage("cover") { api, path -> api.updateChannelCover(5, path) }
        assertEquals(listOf("updateCover 5 8", "updateCover 5 null"), cache.calls)
    }

    @Test
    fun uploadFromAMissingFileLeavesTheNextCallWhole() {
        // A missing file fails the Flowable, and the cause of that error is
        // NetworkConnectionException.
        val error = channelApi.updateChannelAvatar(5, "/nonexistent/a.png").ignoreElements().blockingGet()
        assertTrue(error?.cause is NetworkConnectionException)
        // The next queued reply must serve updateLocation, which shows the failed upload sent no
        // request.
        reply("""{"id":5,"address":"A"}""")
        assertEquals("A", channelApi.updateLocation(5, "A", null, null, null, null).blockingGet().address)
        // Null location fields are written out explicitly as JSON nulls.
        assertEquals("""PUT /apiv1/channel/5/ {"address":"A","postalCode":null,"mapLat":null,"mapLng":null,"mapZoom":null}""", sent())
    }

    @Test
    fun updateLocationTellsTheCache() {
        reply("""{"id":5,"address":"A","mapZoom":10.0}""")
        assertEquals("A", channelApi.updateLocation(5, "A", "123", 1.5, 2.5, 10.0).blockingGet().address)
        assertEquals(
            """PUT /apiv1/channel/5/ {"address":"A","postalCode":"123","mapLat":1.5,"mapLng":2.5,"mapZoom":10.0}""",
            sent()
        )
        // The cache receives the sent values and then the returned channel.
        assertEquals(listOf("updateLocation 5 A 123 1.5 2.5 10.0", "updateChannel 5"), cache.calls)
    }

    @Test
    fun channelAddressUniqueness() {
        // The first reply is an empty 200 and the second a 404, consumed in that order.
        reply()
        reply(code = 404)
        assertEquals(null, channelApi.checkUniquenessChannelAddress("abc").blockingGet())
        assertTrue(channelApi.checkUniquenessChannelAddress("free").blockingGet() is NotFoundException)
        // The check is a HEAD request; only the first recorded request is read here.
        assertEquals("HEAD /apiv1/channel/name/abc/ ", sent())
    }

    @Test
    fun externalLinks() {
        reply("""[{"id":7,"type":"web","value":"a.b"}]""")
        reply("""{"id":8,"type":"mail","value":"c@d"}""")
        reply("""{"id":8,"type":"mail","value":"e@f"}""")
        reply()
        assertEquals("a.b", channelApi.externalLink(5).blockingGet()[0].value)
        assertEquals(8L, channelApi.addExternalLink(5, "mail", "c@d").blockingGet().id)
        assertEquals("e@f", channelApi.updateExternalLink(8, "mail", "e@f").blockingGet().value)
        channelApi.deleteExternalLink(8).blockingAwait()
        // Links are read from and added under the channel, but updated and deleted by link id
        // alone; @ in values is sent as %40.
        assertEquals("GET /apiv1/channel/5/external_link?sort=createdAt,id ", sent())
        assertEquals("POST /apiv1/channel/5/external_link type=mail&value=c%40d", sent())
        assertEquals("PUT /apiv1/channel/external_link/8/ type=mail&value=e%40f", sent())
        assertEquals("DELETE /apiv1/channel/external_link/8/ ", sent())
    }

    @Test
    fun hashTagSearch() {
        reply("""[{"id":3,"tag":"fun","postsCount":4}]""")
        // Hashtag search works with a null cache.
        val tags = TelvotroSdk("t", null).hashTagApi.hashTags(0, 2, "fu").blockingGet()
        assertEquals(listOf("fun" to 4), tags.map { it.tag to it.postsCount })
        assertEquals("GET /apiv1/tag/?skip=0&take=2&tag=%25%7Efu ", sent())
    }
}
