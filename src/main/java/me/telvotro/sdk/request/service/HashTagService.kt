/*
 * Retrofit endpoint that pages through tags matching a search string, using skip and take.
 */
package me.telvotro.sdk.request.service

import io.reactivex.Maybe

import me.telvotro.sdk.entity.TagsItemEntity

import retrofit2.http.GET
import retrofit2.http.Query

internal interface HashTagService {

    @GET("tag/")
    fun hashTags(
        @Query("skip") skip: Int,
        @Query("take") take: Int,
        @Query("tag") tag: String
    ): Maybe<List<TagsItemEntity>>
}
