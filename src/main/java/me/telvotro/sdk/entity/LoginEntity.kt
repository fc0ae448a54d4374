/*
 * Gson model of a login reply: access token plus the member object.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

class LoginEntity {

    @SerializedName("accessToken")
    var accessToken: String? = null

    /**
     * The JSON key member maps to userEntity here.
     */
    @SerializedName("member")
    var userEntity: UserEntity? = null
}
