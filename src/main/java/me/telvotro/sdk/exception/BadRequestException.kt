/*
 * Exception that IdentifyException.get returns for HTTP status 400.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class BadRequestException(message: String?) : IOException(message)
