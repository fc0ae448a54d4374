/*
 * Exception that IdentifyException.get returns for HTTP status 401 and also 403.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class ForbiddenException(message: String?) : IOException(message)
