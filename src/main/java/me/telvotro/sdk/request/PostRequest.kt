/*
 * Wraps PostService and MediaService calls for listing, reading, sending, editing, reporting and
 * deleting posts, mostly passing arguments straight through. Media upload is the one method with
 * its own logic. It runs a blocking multipart upload inside a Flowable and streams progress before
 * the uploaded media item. sendPost and updatePost take a nullable mediaId alongside the text.
 */
package me.telvotro.sdk.request

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import java.io.File

import me.telvotro.sdk.entity.MediaEntity
import me.telvotro.sdk.entity.PostEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.request.base.requestbody.OnProgressListener
import me.telvotro.sdk.request.base.requestbody.RequestBodyFactory
import me.telvotro.sdk.request.service.MediaService
import me.telvotro.sdk.request.service.PostService

class PostRequest internal constructor(private val postService: PostService, private val mediaService: MediaService) {

    fun dayMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return postService.dayMostViewedPosts(skip, take)
    }

    fun weekMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return postService.weekMostViewedPosts(skip, take)
    }

    fun monthMostViewedPosts(skip: Int, take: Int): Maybe<List<PostEntity>> {
        return postService.monthMostViewedPosts(skip, take)
    }

    fun channelPosts(channelId: Long, skip: Int, take: Int): Maybe<List<PostEntity>> {
        return postService.channelPosts(channelId, skip, take)
    }

    fun hashtagPosts(hashtag: String, skip: Int, take: Int): Maybe<List<PostEntity>> {
        return postService.hashtagPosts(hashtag, skip, take)
    }

    fun postByHashId(hashId: String): Single<PostEntity> {
        return postService.postByHashId(hashId)
    }

    fun increasePostView(id: Long): Completable {
        return postService.increasePostView(id)
    }

    fun deletePost(id: Long): Completable {
        return postService.deletePost(id)
    }

    /**
     * The file is sent as the multipart part "file". Progress below 1 is emitted with null data,
     * and the single item at 1.0 carries the MediaEntity once blockingGet returns, so subscribe on
     * a background thread. LATEST backpressure keeps only the newest progress item.
     */
    fun uploadMedia(filePath: String): Flowable<ProgressEntity<MediaEntity>> {
        return Flowable.create({ emitter ->
            try {
                emitter.onNext(
                    ProgressEntity(
                        1.0, mediaService.upload(
                            RequestBodyFactory.createMultipartBody(
                                "file",
                                File(filePath),
                                object : OnProgressListener {
                                    override fun onProgress(progress: Double) {
                                        if (progress < 1) {
                                            emitter.onNext(ProgressEntity(progress, null))
                                        }
                                    }
                                }
                            )
                        ).blockingGet()
                    )
                )
                emitter.onComplete()
            } catch (e: Exception) {
                // tryOnError keeps an error raised after cancellation away from the global Rx
                // error handler.
                emitter.tryOnError(e)
            }
        }, BackpressureStrategy.LATEST)

    }

    /**
     * The argument order here differs from the service call, which takes channelId before content.
     */
    fun sendPost(content: String, channelId: Long, mediaId: Long?): Single<PostEntity> {
        return postService.sendPost(channelId, content, mediaId)
    }

    /**
     * Content and mediaId are packed into one UpdateParam, and a null mediaId is sent as null.
     */
    fun updatePost(content: String, postId: Long, mediaId: Long?): Single<PostEntity> {
        return postService.updatePost(
            postId,
            PostService.UpdateParam(content = content, mediaId = mediaId)
        )
    }

    /**
     * The description is optional and is forwarded as null when absent.
     */
    fun reportPost(postId: Long, reportType: String, description: String?): Completable {
        return postService.reportPost(postId, reportType, description)
    }
}
