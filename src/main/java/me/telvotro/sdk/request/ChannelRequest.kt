/*
 * Exposes channel operations as RxJava types by forwarding them to ChannelService, with only small
 * changes on the way. Search terms get a "%~" prefix, a lookup by masked name keeps only the first
 * result, and grouped arguments are packed into the service's param objects. The two image methods
 * wrap a blocking upload or delete in a Flowable. That Flowable reports upload progress and then
 * sends a final item carrying the new image.
 */
package me.telvotro.sdk.request

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import java.io.File

import me.telvotro.sdk.entity.AvatarEntity
import me.telvotro.sdk.entity.ChannelEntity
import me.telvotro.sdk.entity.CoverEntity
import me.telvotro.sdk.entity.ExternalLinkEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.request.base.requestbody.OnProgressListener
import me.telvotro.sdk.request.base.requestbody.RequestBodyFactory
import me.telvotro.sdk.request.service.ChannelService

/**
 * Created only within this module, from a ChannelService that it keeps and never replaces.
 */
class ChannelRequest internal constructor(private val channelService: ChannelService) {

    fun newChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return channelService.newChannels(skip, take)
    }

    fun channelsByTitle(skip: Int, take: Int, title: String): Maybe<List<ChannelEntity>> {
        // The title is sent with "%~" in front, so "news" goes out as "%~news". channelsByName
        // does the same.
        return channelService.channelsByTitle(skip, take, "%~$title")
    }

    fun channelsByName(skip: Int, take: Int, name: String): Maybe<List<ChannelEntity>> {
        return channelService.channelsByName(skip, take, "%~$name")
    }

    fun channel(channelId: Long): Single<ChannelEntity> {
        return channelService.channel(channelId)
    }

    fun channel(channelMaskedName: String): Single<ChannelEntity> {
        // The service answers with a list and only its first element is kept. An empty list makes
        // the Single fail with IndexOutOfBoundsException.
        return channelService.channel(channelMaskedName).map {
            it[0]
        }
    }

    fun myChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return channelService.myChannels(skip, take)
    }

    fun myLastUsedChannels(skip: Int, take: Int): Maybe<List<ChannelEntity>> {
        return channelService.myLastUsedChannels(skip, take)
    }

    fun createNewChannel(title: String, address: String): Single<ChannelEntity> {
        return channelService.createNewChannel(title, address)
    }

    /**
     * Title and short description travel together in one param object, and a null short
     * description is passed on as null.
     */
    fun updateTitleAndShortDesc(
        mChannelId: Long,
        mTitle: String,
        mShortDesc: String?
    ): Single<ChannelEntity> {
        return channelService.updateTitleAndShortDesc(
            mChannelId,
            ChannelService.UpdateTitleAndShortDescParam(mTitle, mShortDesc)
        )
    }

    fun updateChannelAvatar(
        mChannelId: Long,
        mAvatarFilePath: String?
    ): Flowable<ProgressEntity<AvatarEntity>> {
        // A null path deletes the avatar instead of uploading one. Either way, the avatar from the
        // returned entity goes into the last item. LATEST backpressure keeps only the newest
        // progress item when the consumer is slow.
        return Flowable.create({ emitter ->
            try {

                // blockingGet runs the upload or delete on the subscribing thread, so this
                // Flowable should be subscribed on a background scheduler.
                val channelEntity = mAvatarFilePath?.let {
                    File(mAvatarFilePath)
                }?.let { file ->
                    channelService.uploadChannelImage(
                        mChannelId,
                        RequestBodyFactory.createMultipartBody(
                            "avatar",
                            file,
                            object : OnProgressListener {
                                override fun onProgress(progress: Double) {
                                    // A progress value of 1 is held back, so only the final item
                                    // sent after the server replies carries 1.0. For example,
                                    // reports of 0.3, 0.7 and 1.0 produce 0.3 and 0.7 with null
                                    // data, then 1.0 with the avatar.
                                    if (progress < 1) {
                                        emitter.onNext(ProgressEntity(progress, null))
                                    }
                                }
                            })
                    ).blockingGet()
                } ?: channelService.deleteChannelAvatar(mChannelId)
                    .blockingGet()
                emitter.onNext(ProgressEntity(1.0, channelEntity.avatar))
                emitter.onComplete()
            } catch (t: Throwable) {
                // If the subscriber has already cancelled, tryOnError drops the error instead of
                // passing it to the global Rx error handler.
                emitter.tryOnError(t)
            }
        }, BackpressureStrategy.LATEST)
    }

    /**
     * Same flow as updateChannelAvatar, but with the "cover" part name, deleteChannelCover for a
     * null path, and the entity's cover in the final item.
     */
    fun updateChannelCover(
        mChannelId: Long,
        mCoverFilePath: String?
    ): Flowable<ProgressEntity<CoverEntity>> {

        return Flowable.create({ emitter ->
            try {

                val channelEntity = mCoverFilePath?.let {
                    File(mCoverFilePath)
                }?.let { file ->
                    channelService.uploadChannelImage(
                        mChannelId,
                        RequestBodyFactory.createMultipartBody(
                            "cover",
                            file,
                            object : OnProgressListener {
                                override fun onProgress(progress: Double) {
                                    if (progress < 1) {
                                        emitter.onNext(ProgressEntity(progress, null))
                                    }
                                }
                            })
                    ).blockingGet()
                } ?: channelService.deleteChannelCover(mChannelId)
                    .blockingGet()
                emitter.onNext(ProgressEntity(1.0, channelEntity.cover))
                emitter.onComplete()
            } catch (e: Exception) {
                // Unlike the avatar method, this one catches only Exception, so an Error is not
                // routed to the emitter.
                emitter.tryOnError(e)
            }
        }, BackpressureStrategy.LATEST)
    }

    /**
     * All location fields are nullable and are forwarded unchanged in one UpdateLocationParam.
     */
    fun updateLocation(
        mChannelId: Long,
        mAddress: String?,
        mPostalCode: String?,
        mMapLat: Double?,
        mMapLng: Double?,
        mMapZoom: Double?
    ): Single<ChannelEntity> {
        return channelService.updateLocation(
            mChannelId,
            ChannelService
                .UpdateLocationParam(
                    mAddress,
                    mPostalCode,
                    mMapLat,
                    mMapLng,
                    mMapZoom
                )
        )
    }

    /**
     * Completes or fails without a value, and the service decides the outcome.
     */
    fun checkUniquenessChannelAddress(channelAddress: String): Completable {
        return channelService.checkUniquenessChannelAddress(channelAddress)
    }

    fun externalLink(channelId: Long): Maybe<List<ExternalLinkEntity>> {
        return channelService.externalLink(channelId)
    }

    /**
     * Creates a link on a channel. The update and delete methods below address a link by its own
     * id instead.
     */
    fun addExternalLink(
        mChannelId: Long,
        type: String,
        value: String
    ): Single<ExternalLinkEntity> {
        return channelService.addExternalLink(mChannelId, type, value)
    }

    fun updateExternalLink(
        mExternalLinkId: Long,
        type: String,
        value: String
    ): Single<ExternalLinkEntity> {
        return channelService.updateExternalLink(mExternalLinkId, type, value)
    }

    fun deleteExternalLink(mExternalLinkId: Long): Completable {
        return channelService.deleteExternalLink(mExternalLinkId)
    }
}
