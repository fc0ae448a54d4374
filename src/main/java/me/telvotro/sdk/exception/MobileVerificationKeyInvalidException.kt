/*
 * Exception that IdentifyException.get returns for HTTP status 470.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class MobileVerificationKeyInvalidException(message: String?) : IOException(message)
