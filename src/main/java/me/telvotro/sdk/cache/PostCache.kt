/*
 * Declares post lists paged by skip and take for day, week and month most-viewed rankings, for one
 * channel and for one hashtag, plus updateChannel, which passes a ChannelEntity to the cache.
 */
package me.telvotro.sdk.cache

import me.telvotro.sdk.cache.base.ResultCacheMaybe
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.PostEntity

interface PostCache {
    fun dayMostViewedPosts(skip: Int, take: Int): ResultCacheMaybe<List<PostEntity>>?
    fun weekMostViewedPosts(skip: Int, take: Int): ResultCacheMaybe<List<PostEntity>>?
    fun monthMostViewedPosts(skip: Int, take: Int): ResultCacheMaybe<List<PostEntity>>?

    fun channelPosts(channelId: Long, skip: Int, take: Int): ResultCacheMaybe<List<PostEntity>>?
    fun hashtagPosts(hashtag: String, skip: Int, take: Int): ResultCacheMaybe<List<PostEntity>>?


    fun updateChannel(channel: ChannelEntity)
}
