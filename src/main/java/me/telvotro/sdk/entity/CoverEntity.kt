/*
 * Gson model of a cover image: its server id and url.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class CoverEntity {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("url")
    var url: String? = null
}
