/*
 * PostApi.sendPostWithUploadMedia subscribes this as the onNext handler of the upload stream and
 * gives it the emitter it created. It turns each upload item into a SendPostWithMediaEntity
 * progress item and completes the emitter only after the send succeeds.
 */
package me.telvotro.sdk.api

import io.reactivex.FlowableEmitter
import io.reactivex.functions.Consumer
import me.telvotro.sdk.entity.MediaEntity
import me.telvotro.sdk.entity.ProgressEntity
import me.telvotro.sdk.entity.SendPostWithMediaEntity

// Forwards upload progress; once the upload is complete, sends the post with the uploaded media.
internal class SendPostWithUploadMediaConsumer(val api: PostApi,
                                               val content: String,
                                               val channelId: Long,
                                               val emitter: FlowableEmitter<ProgressEntity<SendPostWithMediaEntity>>) :
    Consumer<ProgressEntity<MediaEntity>> {

    override fun accept(uploadProgressEntity: ProgressEntity<MediaEntity>) {
        // Progress 0.4, for example, is emitted as (0.4, null), with no media yet.
        if (uploadProgressEntity.progress < 1) {
            emitter.onNext(ProgressEntity(uploadProgressEntity.progress, null))
        } else {
            emitter.onNext(
                ProgressEntity(
                    uploadProgressEntity.progress,
                    SendPostWithMediaEntity(uploadProgressEntity.result!!, null)
                )
            )

            // At progress 1 the subscriber sees (1, media, no post) first, then (1.0, media, post)
            // on success. setDisposable replaces the upload's cancellable, so cancellation now
            // disposes this request.
            api.sendPost(content, channelId, uploadProgressEntity.result!!.id).doOnSubscribe { emitter.setDisposable(it) }.subscribe({ postEntity ->
                emitter.onNext(
                    ProgressEntity(
                        1.0,
                        SendPostWithMediaEntity(uploadProgressEntity.result!!, postEntity)
                    )
                )
                // Completion comes only from here; an upload that never reaches progress 1 leaves
                // the Flowable open.
                emitter.onComplete()
            }, { sendPostThrowable ->
                emitter.tryOnError(sendPostThrowable)
            })
        }
    }

}
