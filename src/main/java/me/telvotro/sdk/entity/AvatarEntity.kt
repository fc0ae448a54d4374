/*
 * Gson model of an avatar image: its server id and url.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class AvatarEntity {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("url")
    var url: String? = null
}
