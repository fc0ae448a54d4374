/*
 * Exception that IdentifyException.get returns for a SocketTimeoutException.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class TimeoutException(message: String?) : IOException(message)
