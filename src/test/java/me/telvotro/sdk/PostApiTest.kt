/*
 * Drives PostApi against the mock server, covering the five post lists with and without cache,
 * single-post calls, media upload, posting with an attached upload, and abuse reports. lists pairs
 * each cached list call with its TestCache key and expected path, in the same order as the plain
 * calls, so one index matches both. The upload-and-post checks queue one reply for the media
 * upload and one for the post. They expect progress items, then one item with media only, then one
 * with both media and post. A failing post request fails the whole Flowable.
 */
package me.telvotro.sdk

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import java.io.File
import me.telvotro.sdk.api.PostApi
import me.telvotro.sdk.cache.base.Result
import me.telvotro.sdk.entity.PostEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.entity.SendPostWithMediaEntity
import me.telvotro.sdk.exception.ForbiddenException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PostApiTest : ApiTest() {
    private val cache = TestCache()
    private val postApi by lazy { TelvotroSdk("t", cache).postApi }

    /**
     * Builds a JSON array of id-only posts, e.g. posts(3, 4) gives [{"id":3},{"id":4}].
     */
    private fun posts(vararg ids: Long) = ids.joinToString(",", "[", "]") { """{"id":$it}""" }

    private fun post(id: Long) = PostEntity().apply { this.id = id }

    /**
     * 40000 bytes, enough for several progress steps.
     */
    private fun file(): File = File.createTempFile("upload", ".jpg").apply {
        deleteOnExit()
        writeBytes(ByteArray(40000))
    }

    /**
     * Each entry holds a TestCache key, the cache-aware call taking withCache, and the path
     * expected after /apiv1/.
     */
    private val lists = listOf<Triple<String, (Boolean) -> Observable<Result<List<PostEntity>>>, String>>(
        Triple("day", { postApi.dayMostViewedPosts(1, 2, it) }, "post/most_viewed/day?skip=1&take=2"),
        Triple("week", { postApi.weekMostViewedPosts(1, 2, it) }, "post/most_viewed/week?skip=1&take=2"),
        Triple("month", { postApi.monthMostViewedPosts(1, 2, it) }, "post/most_viewed/month?skip=1&take=2"),
        Triple("channel5", { postApi.channelPosts(5, 1, 2, it) }, "channel/5/post?sort=-createdAt,id&skip=1&take=2"),
        Triple("tagfun", { postApi.hashtagPosts("fun", 1, 2, it) }, "post/?sort=-createdAt,id&tag=fun&skip=1&take=2")
    )

    @Test
    fun postListsFromTheNetwork() {
        val plain = listOf<() -> Maybe<List<PostEntity>>>(
            { postApi.dayMostViewedPosts(1, 2) }, { postApi.weekMostViewedPosts(1, 2) },
            { postApi.monthMostViewedPosts(1, 2) }, { postApi.channelPosts(5, 1, 2) }, { postApi.hashtagPosts("fun", 1, 2) }
        )
        for ((i, call) in plain.withIndex()) {
            reply(posts(3, 4))
            // Each plain call reads one queued reply; the path comes from lists at the same index.
            assertEquals(listOf(3L, 4L), call().blockingGet().map { it.id })
            assertEquals("GET /apiv1/${lists[i].third} ", sent())
        }
    }

    @Test
    fun postListsWithCache() {
        for ((key, call, path) in lists) {
            // The seeded page [1] must come first, followed by the network page [2].
            cache.stored[key] = listOf(post(1))
            reply(posts(2))
            val results = call(true).toList().blockingGet()
            assertEquals(listOf(true to listOf(1L), false to listOf(2L)), results.map { it.isCacheResult to it.result.map { p -> p.id } })
            @Suppress("UNCHECKED_CAST")
            assertEquals(listOf(2L), (cache.stored[key] as List<PostEntity>).map { it.id })
            assertEquals("GET /apiv1/$path ", sent())
        }
    }

    @Test
    fun postByHashIdViewAndDelete() {
        reply("""{"id":9,"hashId":"abc"}""")
        reply()
        reply()
        assertEquals(9L, postApi.postByHashId("abc").blockingGet().id)
        // Counting a view and deleting a post both use empty 200 replies.
        postApi.increasePostView(9).blockingAwait()
        postApi.deletePost(9).blockingAwait()
        assertEquals("GET /apiv1/post/abc/ ", sent())
        assertEquals("POST /apiv1/post/9/view ", sent())
        assertEquals("DELETE /apiv1/post/9/ ", sent())
    }

    @Test
    fun uploadMedia() {
        reply("""{"id":3,"url":"/m/3"}""")
        val items = postApi.uploadMedia(file().path).toList().blockingGet()
        assertTrue(items.size > 1 && items.dropLast(1).all { it.progress < 1 && it.result == null })
        assertEquals(1.0, items.last().progress, 0.0)
        assertEquals("/m/3", items.last().result!!.url)
        val recorded = request()
        assertEquals("POST /apiv1/media/", "${recorded.method} ${recorded.path}")
        // The media part is named file, and its filename starts with the temp file's prefix.
        assertTrue(recorded.body.readUtf8().contains("name=\"file\"; filename=\"upload"))
    }

    @Test
    fun sendAndUpdatePost() {
        reply("""{"id":9,"content":"hi"}""")
        reply("""{"id":10}""")
        reply("""{"id":9}""")
        assertEquals("hi", postApi.sendPost("hi", 5, 3).blockingGet().content)
        postApi.sendPost("hi", 5).blockingGet()
        postApi.updatePost("new", 9, 3).blockingGet()
        assertEquals("POST /apiv1/channel/5/post content=hi&mediaId=3", sent())
        // Without a media id the form omits mediaId.
        assertEquals("POST /apiv1/channel/5/post content=hi", sent())
        // Updating a post is a PUT with a JSON body.
        assertEquals("""PUT /apiv1/post/9/ {"content":"new","mediaId":3}""", sent())
    }

    /**
     * call starts an upload-then-post flow; request is the post line expected after the media
     * upload.
     */
    private fun checkPostWithUploadMedia(call: (PostApi) -> Flowable<ProgressEntity<SendPostWithMediaEntity>>, request: String) {
        reply("""{"id":3}""")
        reply("""{"id":9}""")
        val items = call(postApi).toList().blockingGet()
        // The last two items carry results. The first has the media but no post, and the second
        // has both.
        val tail = items.takeLast(2)
        assertTrue(items.dropLast(2).all { it.progress < 1 && it.result == null })
        // Both final items report progress 1.0 and media id 3.
        assertEquals(listOf(1.0 to 3L, 1.0 to 3L), tail.map { it.progress to it.result!!.mediaEntity.id })
        assertNull(tail[0].result!!.postEntity)
        assertEquals(9L, tail[1].result!!.postEntity!!.id)
        // The media upload is sent before the post request.
        assertEquals("POST /apiv1/media/", request().let { "${it.method} ${it.path}" })
        assertEquals(request, sent())

        reply("""{"id":4}""")
        // The post request is refused with 403 after a successful upload.
        reply("""{"message":"not yours"}""", 403)
        // The whole flow fails with ForbiddenException even though the upload succeeded.
        assertTrue(call(postApi).ignoreElements().blockingGet() is ForbiddenException)

        reply("""{"id":5}""")
        reply("""{"id":9}""")
        // Only the first progress item is taken, so the flow stops during the upload.
        call(postApi).take(1).blockingFirst()
        // 2 + 2 requests from the runs above plus this run's upload make 5, so the post request
        // was never sent and the {"id":9} reply stays queued.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun sendPostWithUploadMedia() {
        val path = file().path
        checkPostWithUploadMedia({ it.sendPostWithUploadMedia("hi", 5, path) }, "POST /apiv1/channel/5/post content=hi&mediaId=3")
    }

    @Test
    fun updatePostWithUploadMedia() {
        val path = file().path
        checkPostWithUploadMedia({ it.updatePostWithUploadMedia("hi", 9, path) }, """PUT /apiv1/post/9/ {"content":"hi","mediaId":3}""")
    }

    @Test
    fun reportPost() {
        // Each ReportType must be sent as its lowercase reason string.
        val reasons = mapOf(
            PostApi.ReportType.PORNOGRAPHY to "pornography", PostApi.ReportType.VIOLATION to "violation",
            PostApi.ReportType.RACISM to "racism", PostApi.ReportType.SPAM to "spam", PostApi.ReportType.ILLEGAL to "illegal"
        )
        for ((type, reason) in reasons) {
            reply()
            // A null description leaves only the reason field in the form.
            postApi.reportPost(9, type, null).blockingAwait()
            assertEquals("POST /apiv1/post/9/abuse_report reason=$reason", sent())
        }
        reply()
        postApi.reportPost(9, PostApi.ReportType.SPAM, "ads").blockingAwait()
        // A given description is added after the reason.
        assertEquals("POST /apiv1/post/9/abuse_report reason=spam&description=ads", sent())
    }
}
