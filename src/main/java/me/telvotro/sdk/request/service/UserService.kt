/*
 * Retrofit endpoints for mobile sign-in and the current member's profile. verifyMobile and
 * register each send just a mobile number. login exchanges the number and a confirmation code for
 * a LoginEntity. The member/me endpoints read and replace the profile.
 */
package me.telvotro.sdk.request.service

import io.reactivex.Completable
import io.reactivex.Single

import me.telvotro.sdk.entity.LoginEntity
import me.telvotro.sdk.entity.UserEntity

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

internal interface UserService {

    @FormUrlEncoded
    @POST("member/verify/mobile/")
    fun verifyMobile(@Field("mobile") mobile: String): Completable

    @FormUrlEncoded
    @POST("session/")
    fun login(@Field("mobile") mobile: String,
              @Field("confirmationCode") confirmationCode: String): Single<LoginEntity>

    @FormUrlEncoded
    @POST("user/")
    fun register(@Field("mobile") mobile: String): Completable

    /**
     * A HEAD response has no body, so uniqueness is known only from whether the Completable
     * completes or errors.
     */
    @HEAD("member/email/")
    fun checkUniquenessEmail(@Query("email") email: String): Completable

    @PUT("member/me/")
    fun update(@Body updateUserParam: UpdateUserParam): Single<UserEntity>

    @GET("member/me/")
    fun currentUser(): Single<UserEntity>

    /**
     * All fields are nullable, so a caller can send an update that leaves any of them unset.
     */
    class UpdateUserParam(internal val firstName: String?, internal val lastName: String?, internal val email: String?)
}
