/*
 * Exception that IdentifyException.get returns for HTTP status 721.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class AlreadyRequestedException(message: String?) : IOException(message)
