/*
 * Exception that IdentifyException.get returns for HTTP status 739.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class MobileVerificationKeyExpiredException(message: String?) : IOException(message)
