/*
 * Declares Retrofit endpoints for posts: most-viewed listings by day, week and month, channel and
 * hashtag feeds, lookup, view counting, creation, editing, deletion and abuse reports. The list
 * endpoints page with skip and take, and each call returns an RxJava source. A post is read by a
 * string hash id, but it is counted, updated, deleted and reported by a numeric id.
 */
package me.telvotro.sdk.request.service

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import me.telvotro.sdk.entity.PostEntity

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface PostService {

    @GET("post/most_viewed/day")
    fun dayMostViewedPosts(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<PostEntity>>

    @GET("post/most_viewed/week")
    fun weekMostViewedPosts(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<PostEntity>>

    @GET("post/most_viewed/month")
    fun monthMostViewedPosts(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<PostEntity>>

    /**
     * Retrofit appends skip and take after the fixed sort query in the path.
     */
    @GET("channel/{channelId}/post?sort=-createdAt,id")
    fun channelPosts(@Path("channelId") channelId: Long, @Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<PostEntity>>

    /**
     * The hashtag is sent as the tag query parameter, the same parameter HashTagService searches
     * on.
     */
    @GET("post/?sort=-createdAt,id")
    fun hashtagPosts(@Query("tag") hashtag: String, @Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<PostEntity>>

    @GET("post/{hashId}/")
    fun postByHashId(@Path("hashId") hashId: String): Single<PostEntity>

    /**
     * Returns only completion or error and reads no response body.
     */
    @POST("post/{postId}/view")
    fun increasePostView(@Path("postId") id: Long): Completable

    @FormUrlEncoded
    @POST("channel/{channelId}/post")
    fun sendPost(@Path("channelId") channelId: Long, @Field("content") content: String, @Field("mediaId") mediaId: Long?): Single<PostEntity>

    /**
     * Unlike sendPost, the update goes as a body object, so a null mediaId is handled by the
     * converter rather than dropped by Retrofit.
     */
    @PUT("post/{postId}/")
    fun updatePost(@Path("postId") id: Long, @Body updateParam: UpdateParam): Single<PostEntity>

    @DELETE("post/{postId}/")
    fun deletePost(@Path("postId") id: Long): Completable

    @FormUrlEncoded
    @POST("post/{postId}/abuse_report")
    fun reportPost(@Path("postId") postId: Long, @Field("reason") reason: String, @Field("description") description: String?): Completable

    class UpdateParam(internal val content: String, internal val mediaId: Long?)
}
