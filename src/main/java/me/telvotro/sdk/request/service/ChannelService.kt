/*
 * Declares the Retrofit endpoints for channels: paged listings, lookup by id or name, creation,
 * field updates, avatar and cover removal, address uniqueness checks and external links. Each call
 * returns an RxJava source. The list endpoints take skip and take for paging, with a fixed sort
 * order written into the path. Several methods share PUT channel/{channelId}/ and differ only in
 * the body they send, so the body alone decides what that request changes.
 */
package me.telvotro.sdk.request.service

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.ExternalLinkEntity

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ChannelService {

    /**
     * Retrofit appends skip and take after the fixed sort query, giving for example
     * channel/?sort=-createdAt,id&skip=0&take=20.
     */
    @GET("channel/?sort=-createdAt,id")
    fun newChannels(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<ChannelEntity>>

    @GET("channel/?sort=title,createdAt,id")
    fun channelsByTitle(
        @Query("skip") skip: Int,
        @Query("take") take: Int,
        @Query("title") title: String
    ): Maybe<List<ChannelEntity>>

    /**
     * Uses the same sort as channelsByTitle but filters on name.
     */
    @GET("channel/?sort=title,createdAt,id")
    fun channelsByName(
        @Query("skip") skip: Int,
        @Query("take") take: Int,
        @Query("name") name: String
    ): Maybe<List<ChannelEntity>>

    @GET("channel/{channelId}/")
    fun channel(@Path("channelId") channelId: Long): Single<ChannelEntity>

    /**
     * This overload of channel returns a list rather than one entity, so callers must handle zero
     * or several matches.
     */
    @GET("channel/")
    fun channel(@Query("name") channelMaskedName: String): Single<List<ChannelEntity>>

    /**
     * The member/ prefix selects channels tied to the signed-in member rather than all channels.
     */
    @GET("member/channel/?sort=title")
    fun myChannels(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<ChannelEntity>>

    @GET("member/channel/?sort=-lastPostInsertedAt,id")
    fun myLastUsedChannels(@Query("skip") skip: Int, @Query("take") take: Int): Maybe<List<ChannelEntity>>

    /**
     * The Kotlin parameter address is sent as the form field name, the same field that
     * channelsByName filters on.
     */
    @FormUrlEncoded
    @POST("channel/")
    fun createNewChannel(
        @Field("title") title: String,
        @Field("name") address: String
    ): Single<ChannelEntity>

    /**
     * Sends only title and description, unlike the multipart and location updates on the same
     * path.
     */
    @PUT("channel/{channelId}/")
    fun updateTitleAndShortDesc(@Path("channelId") channelId: Long,
                                @Body updateTitleAndShortDescParam: UpdateTitleAndShortDescParam): Single<ChannelEntity>

    @Multipart
    @PUT("channel/{channelId}/")
    fun uploadChannelImage(@Path("channelId") channelId: Long, @Part image: MultipartBody.Part): Single<ChannelEntity>

    /**
     * The default NullAvatar holds a null avatar, so callers pass only the id to request removal
     * through the shared PUT.
     */
    @PUT("channel/{channelId}/")
    fun deleteChannelAvatar( @Path("channelId") channelId: Long,
                             @Body avatar: NullAvatar = NullAvatar()): Single<ChannelEntity>

    /**
     * Works like deleteChannelAvatar, with a NullCover body whose cover is null.
     */
    @PUT("channel/{channelId}/")
    fun deleteChannelCover(
            @Path("channelId") channelId: Long,
            @Body cover: NullCover = NullCover()): Single<ChannelEntity>

    @PUT("channel/{channelId}/")
    fun updateLocation(
            @Path("channelId") channelId: Long,
            @Body updateLocationParam: UpdateLocationParam): Single<ChannelEntity>

    /**
     * A HEAD response has no body, so the answer comes only from whether the Completable completes
     * or errors.
     */
    @HEAD("channel/name/{channelName}/")
    fun checkUniquenessChannelAddress(
            @Path("channelName") address: String
    ): Completable

    @GET("channel/{channelId}/external_link?sort=createdAt,id")
    fun externalLink(@Path("channelId") channelId: Long): Maybe<List<ExternalLinkEntity>>

    @POST("channel/{channelId}/external_link")
    @FormUrlEncoded
    fun addExternalLink(@Path("channelId") channelId: Long, @Field("type") type: String, @Field("value") value: String): Single<ExternalLinkEntity>

    /**
     * Update and delete address a link by its own id, without the channel id used when listing or
     * adding.
     */
    @PUT("channel/external_link/{externalLinkId}/")
    @FormUrlEncoded
    fun updateExternalLink(@Path("externalLinkId") externalLinkId: Long, @Field("type") type: String, @Field("value") value: String): Single<ExternalLinkEntity>

    @DELETE("channel/external_link/{externalLinkId}/")
    fun deleteExternalLink(@Path("externalLinkId") externalLinkId: Long): Completable

    class UpdateTitleAndShortDescParam(
        internal val title: String,
        internal val description: String?
    )

    /**
     * Every field is nullable, so a caller may leave any part of the location unset in the body.
     */
    class UpdateLocationParam(
        internal val address: String?,
        internal val postalCode: String?,
        internal val mapLat: Double?,
        internal val mapLng: Double?,
        internal val mapZoom: Double?
    )

    class NullAvatar(internal val avatar: String? = null)
    class NullCover(internal val cover: String? = null)
}
