/*
 * Gson model for one tag, with its post count, id, tag text and URL.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class TagsItemEntity {

    @SerializedName("postsCount")
    var postsCount: Int = 0

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("tag")
    var tag: String? = null

    @SerializedName("url")
    var url: String? = null
}
