/*
 * Builds one access-token manager and one service generator from the token. It hands them, along
 * with the optional cache, to the four API objects, and each of those is created on first access.
 */
package me.telvotro.sdk

import me.telvotro.sdk.api.ChannelApi
import me.telvotro.sdk.api.HashTagApi
import me.telvotro.sdk.api.PostApi
import me.telvotro.sdk.api.UserApi
import me.telvotro.sdk.cache.TelvotroSdkCache
import me.telvotro.sdk.request.base.AccessTokenManager
import me.telvotro.sdk.request.base.ServiceGenerator
import me.telvotro.sdk.util.Util

/**
 * The cache may be null. If it is, the cache-aware ChannelApi reads fail as soon as they are
 * called with withCache set.
 */
class TelvotroSdk(accessToken: String?, private val telvotroSdkCache: TelvotroSdkCache?) {

    private val accessTokenManager = AccessTokenManager(accessToken)
    private val serviceGenerator = ServiceGenerator(accessTokenManager)

    val userApi: UserApi by Util.sLazy { UserApi(serviceGenerator, accessTokenManager, telvotroSdkCache) }
    val postApi: PostApi by Util.sLazy { PostApi(serviceGenerator, telvotroSdkCache) }
    val channelApi: ChannelApi by Util.sLazy { ChannelApi(serviceGenerator, telvotroSdkCache) }
    val hashTagApi: HashTagApi by Util.sLazy { HashTagApi(serviceGenerator) }
}
