/*
 * Declares the channel cache: channel lists paged by skip and take, lookups by id or masked name,
 * and external links. It also declares in-place updates to a stored channel's title, avatar, cover
 * or location, and deleteAllMyChannels.
 */
package me.telvotro.sdk.cache

import me.telvotro.sdk.cache.base.ResultCacheMaybe
import me.telvotro.sdk.cache.base.ResultCacheSingle
import me.telvotro.sdk.entity.AvatarEntity
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.CoverEntity
import me.telvotro.sdk.entity.ExternalLinkEntity

interface ChannelCache {

    /**
     * Each read returns a cache handle that can be passed to CacheObservable.get; returning null
     * means the request goes to the network only.
     */
    fun newChannels(skip: Int, take: Int): ResultCacheMaybe<List<ChannelEntity>>?
    fun channelById(channelId: Long): ResultCacheSingle<ChannelEntity>?
    fun channelByMaskedName(channelMaskedName: String): ResultCacheSingle<ChannelEntity>?
    fun myChannels(skip: Int, take: Int): ResultCacheMaybe<List<ChannelEntity>>?
    fun myLastUsedChannels(skip: Int, take: Int): ResultCacheMaybe<List<ChannelEntity>>?
    fun externalLink(channelId: Long): ResultCacheMaybe<List<ExternalLinkEntity>>?
    fun updateTitleAndShortDesc(channelId: Long, title: String, shortDesc: String?)
    fun updateAvatar(channelId: Long, avatar: AvatarEntity?)
    fun updateCover(channelId: Long, cover: CoverEntity?)
    fun updateLocation(channelId: Long, address: String?, postalCode: String?, mapLat: Double?, mapLng: Double?, mapZoom: Double?)

    fun deleteAllMyChannels()
}
