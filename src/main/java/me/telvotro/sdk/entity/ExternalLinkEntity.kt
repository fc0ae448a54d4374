/*
 * Gson model of a channel's external link: id, type and value.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class ExternalLinkEntity {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("type")
    var type: String? = null

    @SerializedName("value")
    var value: String? = null
}
