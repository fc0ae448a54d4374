/*
 * Gson model for a thumbnail, where the numeric JSON keys 42, 420 and 1024 map to separate URL
 * fields, alongside width and height.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class ThumbnailEntity {

    @SerializedName("420")
    var url420: String? = null

    @SerializedName("1024")
    var url1024: String? = null

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("42")
    var url42: String? = null

    @SerializedName("height")
    var height: Int = 0
}
