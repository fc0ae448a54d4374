/*
 * Hashtag search over one HashTagService. Each call wraps the service in a new HashTagRequest and
 * returns a Maybe straight from the network, with no cache involved.
 */
package me.telvotro.sdk.api

import io.reactivex.Maybe
import me.telvotro.sdk.entity.TagsItemEntity
import me.telvotro.sdk.request.HashTagRequest
import me.telvotro.sdk.request.base.ServiceGenerator
import me.telvotro.sdk.request.service.HashTagService

class HashTagApi internal constructor(serviceGenerator: ServiceGenerator) : BaseApi(serviceGenerator) {

    private val hashTagService = createService(HashTagService::class.java)

    fun hashTags(skip: Int, take: Int, tag: String): Maybe<List<TagsItemEntity>> {
        return HashTagRequest(hashTagService).hashTags(skip, take, tag)
    }
}
