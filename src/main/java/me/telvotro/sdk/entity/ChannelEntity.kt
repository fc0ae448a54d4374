/*
 * Gson model of a channel. When a key is missing from the JSON, id keeps 0 and every other field
 * stays null. ChannelApi's update calls return this type, and PostCache.updateChannel receives it.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class ChannelEntity {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("address")
    var address: String? = null

    @SerializedName("postalCode")
    var postalCode: String? = null

    /**
     * The map fields are boxed Doubles, so an absent value stays null rather than 0.0.
     */
    @SerializedName("mapLat")
    var mapLat: Double? = null

    @SerializedName("mapLng")
    var mapLng: Double? = null

    @SerializedName("mapZoom")
    var mapZoom: Double? = null

    @SerializedName("avatar")
    var avatar: AvatarEntity? = null

    @SerializedName("cover")
    var cover: CoverEntity? = null
}
