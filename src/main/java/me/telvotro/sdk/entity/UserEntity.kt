/*
 * Gson model for a user account that maps each JSON key named in its SerializedName annotation to
 * a nullable field, and it is open for subclassing.
 */
package me.telvotro.sdk.entity

import com.google.gson.annotations.SerializedName

open class UserEntity {

    @SerializedName("lastName")
    var lastName: String? = null

    @SerializedName("gender")
    var gender: String? = null

    @SerializedName("modifiedAt")
    var modifiedAt: String? = null

    /**
     * The flags are nullable Booleans, so a missing key stays null rather than false and callers
     * must treat null separately.
     */
    @SerializedName("isPasswordInitialized")
    var isPasswordInitialized: Boolean? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("fullName")
    var fullName: String? = null

    @SerializedName("avatar")
    var avatar: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("isActive")
    var isActive: Boolean? = null

    @SerializedName("isEmailVerified")
    var isEmailVerified: Boolean? = null

    @SerializedName("createdAt")
    var createdAt: String? = null

    @SerializedName("firstName")
    var firstName: String? = null

    @SerializedName("createdBy")
    var createdBy: String? = null

    @SerializedName("isMobileVerified")
    var isMobileVerified: Boolean? = null

    /**
     * Unlike the non-null id in PostEntity, this id is a nullable Long, so a missing id stays
     * null.
     */
    @SerializedName("id")
    var id: Long? = null

    /**
     * Credit is typed as a string rather than a number.
     */
    @SerializedName("credit")
    var credit: String? = null

    @SerializedName("email")
    var email: String? = null
}
