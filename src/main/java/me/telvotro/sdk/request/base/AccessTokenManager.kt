/*
 * Holds the access token shared across threads, with synchronized reads and writes.
 */
package me.telvotro.sdk.request.base

internal class AccessTokenManager(accessToken: String?) {
    @Volatile
    var accessToken: String? = accessToken
        @Synchronized get
        @Synchronized set
}
