/*
 * Exception that IdentifyException.get returns for any HTTP status it has no case for.
 */
package me.telvotro.sdk.exception

import java.io.IOException

class UnknownException(message: String?) : IOException(message)
