/*
 * Pairs a required media entity with an optional post entity.
 */
package me.telvotro.sdk.entity

class SendPostWithMediaEntity(val mediaEntity: MediaEntity, val postEntity: PostEntity?) {
    override fun toString(): String {
        return "SendPostWithMediaEntity(mediaEntity=$mediaEntity, \npostEntity=$postEntity)"
    }
}
