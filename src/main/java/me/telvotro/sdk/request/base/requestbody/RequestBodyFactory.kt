/*
 * Builds multipart form parts for files whose upload reports progress. The file body is typed with
 * a MIME type guessed from the file name. That body is wrapped in a CountingRequestBody, whose
 * byte counts are turned into a fraction for OnProgressListener.
 */
package me.telvotro.sdk.request.base.requestbody

import java.io.File
import java.net.URLConnection

import kotlin.jvm.JvmStatic

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal object RequestBodyFactory {

    @JvmStatic
    fun createMultipartBody(name: String, file: File, onProgressListener: OnProgressListener): MultipartBody.Part {
        return MultipartBody.Part.createFormData(name, file.name,
            createCountingRequestBody(file, onProgressListener))
    }

    private fun createCountingRequestBody(file: File, onProgressListener: OnProgressListener): RequestBody {
        return CountingRequestBody(createRequestBody(file), object : CountingRequestBody.Listener {

            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                // Multiplying by 1.0 forces floating division: 512 of 2048 bytes gives 0.25
                // instead of integer 0.
                val progress = 1.0 * bytesWritten / contentLength
                onProgressListener.onProgress(progress)
            }
        })
    }

    private fun createRequestBody(file: File): RequestBody {
        return RequestBody.create(MediaType.parse(getMimeType(file)), file)
    }

    private fun getMimeType(file: File): String {
        var mimeType = URLConnection.guessContentTypeFromName(file.name)
        // guessContentTypeFromName returns null for an extension it does not recognise, so a fixed
        // wildcard type is used instead.
        if (mimeType == null) {
            mimeType = "*/*"
        }
        return mimeType
    }
}
