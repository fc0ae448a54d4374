/*
 * Exception that IdentifyException.get returns for IOExceptions that are not socket timeouts.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class NetworkConnectionException(message: String?) : IOException(message)
