/*
 * Callback that receives upload progress as bytes written divided by content length.
 */
package me.telvotro.sdk.request.base.requestbody

interface OnProgressListener {
    fun onProgress(progress: Double)
}
