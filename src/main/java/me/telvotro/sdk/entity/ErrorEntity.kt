/*
 * Gson model holding a single message string from a JSON body.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class ErrorEntity {

    @SerializedName("message")
    var message: String? = null
}
