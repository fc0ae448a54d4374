/*
 * Retrofit endpoint that posts one multipart file part to media/, such as a part from
 * RequestBodyFactory, and returns the stored media.
 */
package me.telvotro.sdk.request.service

import io.reactivex.Single

import me.telvotro.sdk.entity.MediaEntity

import okhttp3.MultipartBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

internal interface MediaService {
    @Multipart
    @POST("media/")
    fun upload(@Part file: MultipartBody.Part): Single<MediaEntity>
}
