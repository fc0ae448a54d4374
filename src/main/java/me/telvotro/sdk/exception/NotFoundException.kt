/*
 * Exception that IdentifyException.get returns for HTTP status 404.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class NotFoundException(message: String?) : IOException(message)
