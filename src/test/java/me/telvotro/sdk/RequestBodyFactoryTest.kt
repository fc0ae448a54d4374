/*
 * Checks two things about multipart bodies built by RequestBodyFactory: progress is reported as
 * the fraction of the file written so far, and the content type comes from the file extension.
 */
package me.telvotro.sdk

import java.io.File
import me.telvotro.sdk.request.base.requestbody.OnProgressListener
import me.telvotro.sdk.request.base.requestbody.RequestBodyFactory
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestBodyFactoryTest {

    private fun part(name: String, values: MutableList<Double>) = RequestBodyFactory.createMultipartBody(
        "file",
        File.createTempFile("upload", name).apply {
            deleteOnExit()
            // The 20000 bytes span two full 8192-byte chunks plus a partial one, so three progress
            // values are expected.
            writeBytes(ByteArray(20000))
        },
        object : OnProgressListener {
            override fun onProgress(progress: Double) {
                values += progress
            }
        })

    @Test
    fun progressIsTheFractionOfTheFileWritten() {
        val progress = ArrayList<Double>()
        part(".png", progress).body().writeTo(Buffer())
        // The expected values are 8192/20000 = 0.4096, 16384/20000 = 0.8192 and finally 1.0 once
        // the whole file has been written.
        assertEquals(listOf(8192 / 20000.0, 16384 / 20000.0, 1.0), progress)
    }

    @Test
    fun mimeTypeFromTheNameWithWildcardFallback() {
        assertEquals("image/png", part(".png", ArrayList()).body().contentType().toString())
        assertEquals("*/*", part(".unknownext", ArrayList()).body().contentType().toString())
    }
}
