/*
 * Searches hashtags a page at a time, sending the tag to HashTagService with a "%~" prefix.
 */
package me.telvotro.sdk.request

import io.reactivex.Maybe

import me.telvotro.sdk.entity.TagsItemEntity
import me.telvotro.sdk.request.service.HashTagService

class HashTagRequest internal constructor(private val hashTagService: HashTagService) {

    fun hashTags(skip: Int, take: Int, tag: String): Maybe<List<TagsItemEntity>> {
        return hashTagService.hashTags(skip, take, "%~$tag")
    }
}
