/*
 * Parses JSON text into a given class with one shared Gson instance.
 */
package me.telvotro.sdk.util

import com.google.gson.Gson

object JsonConverter {
    private val gson = Gson()

    fun <T> fromJson(json: String, classOfT: Class<T>): T = gson.fromJson(json, classOfT)
}
