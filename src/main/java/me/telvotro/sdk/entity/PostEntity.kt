/*
 * Holds one post as Gson maps it from JSON, with each field bound to the key named in its
 * SerializedName annotation. The nested channel, media, author and tag objects map into their own
 * entity classes. The class is open and every field is mutable, so subclasses and callers can fill
 * or change fields after parsing.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

open class PostEntity {

    /**
     * The class has a no-argument constructor, so Gson runs these initializers and a missing key
     * leaves false or 0 here rather than null.
     */
    @SerializedName("purchasable")
    var isPurchasable: Boolean = false

    @SerializedName("purchaseCount")
    var purchaseCount: Int = 0

    @SerializedName("secretContent")
    var secretContent: String? = null

    @SerializedName("channel")
    var channel: ChannelEntity? = null

    @SerializedName("authorMemberId")
    var authorMemberId: String? = null

    @SerializedName("media")
    var media: MediaEntity? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("hashId")
    var hashId: String? = null

    @SerializedName("content")
    var content: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("tags")
    var tags: List<TagsItemEntity>? = null

    @SerializedName("createdAt")
    var createdAt: String? = null

    @SerializedName("secretMedia")
    var secretMedia: String? = null

    @SerializedName("authorFullName")
    var authorFullName: String? = null

    /**
     * Price, views and purchase limit are typed as strings rather than numbers, so callers must
     * parse them themselves.
     */
    @SerializedName("price")
    var price: String? = null

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("removedAt")
    var removedAt: String? = null

    @SerializedName("purchaseLimit")
    var purchaseLimit: String? = null

    @SerializedName("channelId")
    var channelId: String? = null

    @SerializedName("views")
    var views: String? = null

    @SerializedName("authorMember")
    var authorMember: UserEntity? = null

    /**
     * Prints every field and nests the toString of channel, media, tags and author, so the output
     * also includes secretContent and secretMedia.
     */
    override fun toString(): String {
        return "PostEntity(isPurchasable=$isPurchasable, purchaseCount=$purchaseCount, secretContent=$secretContent, channel=$channel, authorMemberId=$authorMemberId, media=$media, type=$type, title=$title, hashId=$hashId, content=$content, url=$url, tags=$tags, createdAt=$createdAt, secretMedia=$secretMedia, authorFullName=$authorFullName, price=$price, id=$id, removedAt=$removedAt, purchaseLimit=$purchaseLimit, channelId=$channelId, views=$views, authorMember=$authorMember)"
    }
}
