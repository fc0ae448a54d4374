/*
 * Gson model of an uploaded media item: id and url.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class MediaEntity {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("url")
    var url: String? = null
}
