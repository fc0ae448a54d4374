/*
 * Groups the user, channel and post caches; any may be null.
 */
package me.telvotro.sdk.cache

interface TelvotroSdkCache {
    val userCache: UserCache?
    val channelCache: ChannelCache?
    val postCache: PostCache?
}
