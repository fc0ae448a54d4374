/*
 * Exposes post operations as RxJava streams, each call delegating to a new PostRequest built on
 * two services that are created once per instance. The list fetches come in pairs. The withCache
 * form pairs an optional cache lookup with the network stream through CacheObservable. The short
 * form passes false and unwraps the first Result. The upload-and-post methods feed uploadMedia
 * into a consumer that later sends or updates the post, all inside one Flowable, so a subscriber
 * sees upload progress and then the final post.
 */
package me.telvotro.sdk.api

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import me.telvotro.sdk.cache.TelvotroSdkCache
import me.telvotro.sdk.cache.base.CacheObservable
import me.telvotro.sdk.cache.base.Result
import me.telvotro.sdk.entity.MediaEntity
import me.telvotro.sdk.entity.PostEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.entity.SendPostWithMediaEntity
import me.telvotro.sdk.request.PostRequest
import me.telvotro.sdk.request.base.ServiceGenerator
import me.telvotro.sdk.request.service.MediaService
import me.telvotro.sdk.request.service.PostService

/**
 * telvotroSdkCache may be null; only the withCache list variants read it, so every other method
 * works without a cache.
 */
class PostApi internal constructor(
    serviceGenerator: ServiceGenerator,
    private val telvotroSdkCache: TelvotroSdkCache?
) : BaseApi(serviceGenerator) {

    /**
     * Every PostRequest created below shares these two service instances.
     */
    private val postService = createService(PostService::class.java)
    private val mediaService = createService(MediaService::class.java)

    /**
     * Takes the first Result the cacheless stream emits and unwraps its result; if the stream
     * emits nothing, the Maybe completes empty.
     */
    fun dayMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return dayMostViewedPosts(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun dayMostViewedPosts(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<PostEntity>>> {
        // With withCache true, both telvotroSdkCache and its postCache must be non-null or this
        // throws NullPointerException; with false, no cache source is passed.
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.postCache!!.dayMostViewedPosts(skip, take) else null

        // The PostRequest result is turned into an Observable with toObservable before pairing;
        // how cache and network items are combined is decided by CacheObservable.get.
        return CacheObservable.get(
            resultCacheMaybe,
            PostRequest(postService, mediaService).dayMostViewedPosts(skip, take).toObservable()
        )
    }

    /**
     * The week, month, channel and hashtag pairs follow the day pair's shape; only the cache
     * lookup and request arguments differ.
     */
    fun weekMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return weekMostViewedPosts(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun weekMostViewedPosts(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<PostEntity>>> {
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.postCache!!.weekMostViewedPosts(skip, take) else null

        return CacheObservable.get(
            resultCacheMaybe,
            PostRequest(postService, mediaService).weekMostViewedPosts(skip, take).toObservable()
        )
    }

    fun monthMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return monthMostViewedPosts(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun monthMostViewedPosts(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<PostEntity>>> {
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.postCache!!.monthMostViewedPosts(skip, take) else null

        return CacheObservable.get(resultCacheMaybe,
            PostRequest(postService, mediaService).monthMostViewedPosts(skip, take).toObservable()
        )
    }

    fun channelPosts(channelId: Long, skip: Int, take: Int): Maybe<List<PostEntity>> {
        return channelPosts(channelId, skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun channelPosts(channelId: Long, skip: Int, take: Int, withCache: Boolean): Observable<Result<List<PostEntity>>> {
        val resultCacheMaybe =
            if (withCache) telvotroSdkCache!!.postCache!!.channelPosts(channelId, skip, take) else null

        return CacheObservable.get(
            resultCacheMaybe,
            PostRequest(postService, mediaService).channelPosts(channelId, skip, take).toObservable()
        )
    }

    fun hashtagPosts(hashtag: String, skip: Int, take: Int): Maybe<List<PostEntity>> {
        return hashtagPosts(hashtag, skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun hashtagPosts(hashtag: String, skip: Int, take: Int, withCache: Boolean): Observable<Result<List<PostEntity>>> {
        val resultCacheMaybe =
            if (withCache) telvotroSdkCache!!.postCache!!.hashtagPosts(hashtag, skip, take) else null

        return CacheObservable.get(
            resultCacheMaybe,
            PostRequest(postService, mediaService).hashtagPosts(hashtag, skip, take).toObservable()
        )
    }

    /**
     * Single-item and write operations bypass the cache and return the PostRequest stream
     * unchanged.
     */
    fun postByHashId(hashId: String): Single<PostEntity> {
        return PostRequest(postService, mediaService).postByHashId(hashId)
    }

    fun increasePostView(id: Long): Completable {
        return PostRequest(postService, mediaService).increasePostView(id)
    }

    fun deletePost(id: Long): Completable {
        return PostRequest(postService, mediaService).deletePost(id)
    }

    /**
     * The upload-and-post methods below rely on this stream reaching progress 1 with a non-null
     * media result.
     */
    fun uploadMedia(filePath: String): Flowable<ProgressEntity<MediaEntity>> {
        return PostRequest(postService, mediaService).uploadMedia(filePath)
    }

    @JvmOverloads
    fun sendPost(content: String, channelId: Long, mediaId: Long? = null): Single<PostEntity> {
        return PostRequest(postService, mediaService).sendPost(content, channelId, mediaId)
    }

    @JvmOverloads
    fun updatePost(content: String, postId: Long, mediaId: Long? = null): Single<PostEntity> {
        return PostRequest(postService, mediaService).updatePost(content, postId, mediaId)
    }

    fun sendPostWithUploadMedia(
        content: String,
        channelId: Long,
        filePath: String
    ): Flowable<ProgressEntity<SendPostWithMediaEntity>> {
        // BackpressureStrategy.LATEST keeps only the newest pending item for a slow subscriber, so
        // some progress values may be skipped. doOnSubscribe registers the upload subscription as
        // the emitter's cancellable, so downstream cancellation cancels the upload. tryOnError
        // does not throw if the emitter already terminated.
        return Flowable.create({ emitter ->
            uploadMedia(filePath).doOnSubscribe { s -> emitter.setCancellable { s.cancel() } }.subscribe(
                SendPostWithUploadMediaConsumer(this, content, channelId, emitter),
                { emitter.tryOnError(it) }
            )
        }, BackpressureStrategy.LATEST)
    }

    /**
     * Same wiring as sendPostWithUploadMedia, but the consumer updates the post given by postId.
     */
    fun updatePostWithUploadMedia(
        content: String,
        postId: Long,
        filePath: String
    ): Flowable<ProgressEntity<SendPostWithMediaEntity>> {
        return Flowable.create({ emitter ->
            uploadMedia(filePath).doOnSubscribe { s -> emitter.setCancellable { s.cancel() } }.subscribe(
                UpdatePostWithUploadMediaConsumer(this, content, postId, emitter),
                { emitter.tryOnError(it) }
            )
        }, BackpressureStrategy.LATEST)
    }

    fun reportPost(postId: Long, reportType: ReportType, description: String?): Completable {
        // The exhaustive when maps each type to a lowercase reason, e.g. SPAM to "spam"; a new
        // ReportType constant fails compilation until mapped here.
        val reason = when (reportType) {
            ReportType.PORNOGRAPHY -> "pornography"
            ReportType.VIOLATION -> "violation"
            ReportType.RACISM -> "racism"
            ReportType.SPAM -> "spam"
            ReportType.ILLEGAL -> "illegal"
        }
        return PostRequest(postService, mediaService).reportPost(postId, reason, description)
    }

    /**
     * Each constant needs a branch in reportPost's when.
     */
    enum class ReportType {
        PORNOGRAPHY,
        VIOLATION,
        RACISM,
        SPAM,
        ILLEGAL
    }

}
