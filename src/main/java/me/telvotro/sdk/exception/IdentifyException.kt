/*
 * Turns any throwable from a network call into one of this package's exception types, so callers
 * can branch on the exception class instead of reading raw HTTP responses. An HTTP error is sorted
 * by its status code and given the best message available. Timeouts and other I/O failures each
 * get their own type, and anything else is wrapped in a RuntimeException.
 */
package me.telvotro.sdk.exception

import java.io.IOException
import java.net.SocketTimeoutException

import me.telvotro.sdk.entity.ErrorEntity
import me.telvotro.sdk.util.JsonConverter

import retrofit2.HttpException

object IdentifyException {
    @JvmStatic
    fun get(throwable: Throwable): Exception {
        var errorMessage = throwable.message
        return when (throwable) {
            is HttpException -> {
                val response = throwable.response()
                val responseCode: Int = response.code()
                val responseBody = response.errorBody()
                var errorBodyMessage: String? = null
                val responseBodyMessage = response.message()
                try {
                    // A missing body or unparsable JSON throws here, and that is ignored, so
                    // errorBodyMessage stays null.
                    val errorJson = JsonConverter.fromJson(responseBody!!.string(), ErrorEntity::class.java)
                    errorBodyMessage = errorJson.message
                } catch (e: Exception) {
                }
                // The server's JSON message wins, then the HTTP status message, then the
                // throwable's own message.
                errorMessage = (
                    if (errorBodyMessage != null)
                        errorBodyMessage
                    else if (responseBodyMessage != null)
                        responseBodyMessage
                    else errorMessage
                )
                // Two spaces separate the code from the text, so code 404 with message "missing"
                // gives "404  missing".
                val message = "$responseCode  $errorMessage"
                when (responseCode) {
                    400 -> BadRequestException(message)
                    401 -> ForbiddenException(message)
                    403 -> ForbiddenException(message)
                    404 -> NotFoundException(message)
                    470 -> MobileVerificationKeyInvalidException(message)
                    739 -> MobileVerificationKeyExpiredException(message)
                    737 -> MaximumCountReachedException(message)
                    721 -> AlreadyRequestedException(message)
                    else -> UnknownException(message)
                }
            }
            is SocketTimeoutException -> TimeoutException(errorMessage)
            is IOException -> NetworkConnectionException(errorMessage)
            else -> RuntimeException(throwable)
        }
    }
}
