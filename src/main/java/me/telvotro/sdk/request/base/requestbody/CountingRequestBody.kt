/*
 * Wraps another OkHttp request body so that writing it reports upload progress. writeTo sends the
 * delegate's bytes through a buffered CountingSink. For each chunk, the sink adds the chunk's size
 * to a running total and passes that total, with the delegate's length, to the Listener.
 */
package me.telvotro.sdk.request.base.requestbody

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

internal class CountingRequestBody(private val delegate: RequestBody, private val listener: Listener) : RequestBody() {

    override fun contentType(): MediaType? {

        return this.delegate.contentType()
    }

    override fun contentLength(): Long {
        try {
            return this.delegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // -1 marks an unknown length in OkHttp. The listener also receives it as contentLength
        // when the delegate's length throws.
        return -1L
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink)
        val bufferedSink = Okio.buffer(countingSink)

        delegate.writeTo(bufferedSink)

        // Flushing pushes the last buffered bytes through CountingSink, so the final progress call
        // happens before writeTo returns.
        bufferedSink.flush()
    }

    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        /**
         * Each writeTo builds a new CountingSink, so every write of the body counts from zero.
         */
        private var bytesWritten: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            try {
                // The call to contentLength() resolves to the outer body. Each chunk therefore
                // reports the cumulative bytes against the delegate's total.
                listener.onRequestProgress(bytesWritten, contentLength())
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }

        }
    }

    interface Listener {
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }
}
