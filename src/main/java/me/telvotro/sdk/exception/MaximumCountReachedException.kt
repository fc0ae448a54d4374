/*
 * Exception that IdentifyException.get returns for HTTP status 737.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class MaximumCountReachedException(message: String?) : IOException(message)
