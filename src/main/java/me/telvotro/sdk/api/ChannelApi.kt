/*
 * Exposes channel reads and writes over one ChannelService, wrapping it in a new ChannelRequest on
 * every call. Each cache-aware read comes as two overloads. The overload that takes withCache
 * returns an Observable of Result, which CacheObservable.get builds from an optional cache read
 * plus the network call. The plain overload calls it with withCache false and keeps only the first
 * result's value. Writes go straight to the network. Title, location, avatar and cover changes are
 * then copied into the cache when one was given; channel creation and external-link changes are
 * not.
 */
package me.telvotro.sdk.api

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import me.telvotro.sdk.cache.TelvotroSdkCache
import me.telvotro.sdk.cache.base.CacheObservable
import me.telvotro.sdk.cache.base.Result
import me.telvotro.sdk.entity.AvatarEntity
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.CoverEntity
import me.telvotro.sdk.entity.ExternalLinkEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.request.ChannelRequest
import me.telvotro.sdk.request.base.ServiceGenerator
import me.telvotro.sdk.request.service.ChannelService

class ChannelApi internal constructor(
    serviceGenerator: ServiceGenerator,
    private val telvotroSdkCache: TelvotroSdkCache?
) : BaseApi(serviceGenerator) {

    /**
     * Created once per ChannelApi; every request object below wraps this same service.
     */
    private val channelService = createService(ChannelService::class.java)

    /**
     * With withCache false the cache side is null, so the first element is the network result. The
     * Maybe is empty if the network completes with no item.
     */
    fun newChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return newChannels(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun newChannels(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<ChannelEntity>>> {
        // The non-null assertions run when the method is called, not on subscription. A null cache
        // or channelCache therefore throws at once. A channelCache method may itself return null,
        // and then the call behaves as network-only.
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.channelCache!!.newChannels(skip, take) else null

        // CacheObservable.get emits the cache value first (isCacheResult true) and the network
        // value second, and writes the network value back through insertToCache. For example,
        // cache [1] and network [3] yield (true,[1]) then (false,[3]), and afterwards the cache
        // holds [3].
        return CacheObservable.get(resultCacheMaybe, ChannelRequest(channelService).newChannels(skip, take).toObservable())
    }

    fun channelsByTitle(skip: Int, take: Int, title: String): Maybe<List<ChannelEntity>> {
        return ChannelRequest(channelService).channelsByTitle(skip, take, title)
    }

    fun channelsByName(skip: Int, take: Int, name: String): Maybe<List<ChannelEntity>> {
        return ChannelRequest(channelService).channelsByName(skip, take, name)
    }

    /**
     * firstOrError turns the Observable into a Single that fails if the network emits nothing.
     */
    fun channel(channelId: Long): Single<ChannelEntity> {
        return channel(channelId, false)
            .firstOrError()
            .map { it.result }
    }

    fun channel(channelId: Long, withCache: Boolean): Observable<Result<ChannelEntity>> {
        val resultCacheSingle = if (withCache) telvotroSdkCache!!.channelCache!!.channelById(channelId) else null

        return CacheObservable.get(resultCacheSingle, ChannelRequest(channelService).channel(channelId).toObservable())
    }

    /**
     * ChannelApiTest expects this to fail with IndexOutOfBoundsException when no channel has the
     * given name.
     */
    fun channel(channelMaskedName: String): Single<ChannelEntity> {
        return channel(channelMaskedName, false)
            .firstOrError()
            .map { it.result }
    }

    fun channel(channelMaskedName: String, withCache: Boolean): Observable<Result<ChannelEntity>> {
        val resultCacheSingle =
            if (withCache) telvotroSdkCache!!.channelCache!!.channelByMaskedName(channelMaskedName) else null

        return CacheObservable.get(
            resultCacheSingle,
            ChannelRequest(channelService).channel(channelMaskedName).toObservable()
        )
    }

    fun myChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return myChannels(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun myChannels(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<ChannelEntity>>> {
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.channelCache!!.myChannels(skip, take) else null

        return CacheObservable.get(resultCacheMaybe, ChannelRequest(channelService).myChannels(skip, take).toObservable())
    }

    fun myLastUsedChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return myLastUsedChannels(skip, take, false)
            .firstElement()
            .map { it.result }
    }

    fun myLastUsedChannels(skip: Int, take: Int, withCache: Boolean): Observable<Result<List<ChannelEntity>>> {
        val resultCacheMaybe =
            if (withCache) telvotroSdkCache!!.channelCache!!.myLastUsedChannels(skip, take) else null

        return CacheObservable.get(
            resultCacheMaybe,
            ChannelRequest(channelService).myLastUsedChannels(skip, take).toObservable()
        )
    }

    fun createNewChannel(title: String, name: String): Single<ChannelEntity> {
        return ChannelRequest(channelService).createNewChannel(title, name)
    }

    /**
     * On success, the channel cache receives the values that were sent, not the ones returned. The
     * post cache then receives the returned entity, so posts showing this channel pick up the
     * change. This order is what ChannelApiTest checks.
     */
    fun updateTitleAndShortDesc(channelId: Long, title: String, shortDesc: String?): Single<ChannelEntity> {
        return ChannelRequest(channelService).updateTitleAndShortDesc(channelId, title, shortDesc)
            .doOnSuccess {
                telvotroSdkCache?.channelCache?.updateTitleAndShortDesc(channelId, title, shortDesc)
                telvotroSdkCache?.postCache?.updateChannel(it)
            }
    }

    /**
     * The Flowable reports upload progress. Only an item with progress at or above 1 carries the
     * final result and reaches the cache.
     */
    fun updateChannelAvatar(channelId: Long, avatarFilePath: String?): Flowable<ProgressEntity<AvatarEntity>> {
        return ChannelRequest(channelService).updateChannelAvatar(channelId, avatarFilePath)
            .doOnNext {
                // Items below 1 carry no result and are skipped. A null path yields one item at
                // 1.0 with a null result, which passes null to the cache as the avatar.
                if (it.progress >= 1) {
                    telvotroSdkCache?.channelCache?.updateAvatar(channelId, it.result)
                }
            }
    }

    /**
     * Same progress and cache rule as updateChannelAvatar, applied to the channel cover.
     */
    fun updateChannelCover(channelId: Long, coverFilePath: String?): Flowable<ProgressEntity<CoverEntity>> {
        return ChannelRequest(channelService).updateChannelCover(channelId, coverFilePath)
            .doOnNext {
                if (it.progress >= 1) {
                    telvotroSdkCache?.channelCache?.updateCover(channelId, it.result)
                }
            }
    }

    fun updateLocation(
        channelId: Long,
        address: String?,
        postalCode: String?,
        mapLat: Double?,
        mapLng: Double?,
        mapZoom: Double?
    ): Single<ChannelEntity> {
        // Every location field is sent as given, nulls included.
        return ChannelRequest(channelService).updateLocation(channelId, address, postalCode, mapLat, mapLng, mapZoom)
            .doOnSuccess {
                // As with the title update, the channel cache gets the sent values and the post
                // cache gets the returned entity.
                telvotroSdkCache?.channelCache?.updateLocation(channelId, address, postalCode, mapLat, mapLng, mapZoom)
                telvotroSdkCache?.postCache?.updateChannel(it)
            }
    }

    /**
     * Completes on a successful reply. ChannelApiTest expects a 404 to arrive as
     * NotFoundException.
     */
    fun checkUniquenessChannelAddress(channelAddress: String): Completable {
        return ChannelRequest(channelService).checkUniquenessChannelAddress(channelAddress)
    }

    fun externalLink(channelId: Long): Maybe<List<ExternalLinkEntity>> {
        return externalLink(channelId, false)
            .firstElement()
            .map { it.result }
    }

    /**
     * Uses the same cache-then-network pattern as newChannels; the cache read is keyed only by
     * channelId.
     */
    fun externalLink(channelId: Long, withCache: Boolean): Observable<Result<List<ExternalLinkEntity>>> {
        val resultCacheMaybe = if (withCache) telvotroSdkCache!!.channelCache!!.externalLink(channelId) else null

        return CacheObservable.get(resultCacheMaybe, ChannelRequest(channelService).externalLink(channelId).toObservable())
    }

    /**
     * Link changes go to the network only and never touch the cache.
     */
    fun addExternalLink(channelId: Long, type: String, value: String): Single<ExternalLinkEntity> {
        return ChannelRequest(channelService).addExternalLink(channelId, type, value)
    }

    fun updateExternalLink(externalLinkId: Long, type: String, value: String): Single<ExternalLinkEntity> {
        return ChannelRequest(channelService).updateExternalLink(externalLinkId, type, value)
    }

    fun deleteExternalLink(externalLinkId: Long): Completable {
        return ChannelRequest(channelService).deleteExternalLink(externalLinkId)
    }
}
