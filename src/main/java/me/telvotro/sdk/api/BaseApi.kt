/*
 * Base for API classes; it builds service instances through the shared ServiceGenerator.
 */
package me.telvotro.sdk.api

import me.telvotro.sdk.request.base.ServiceGenerator

abstract class BaseApi internal constructor(private val serviceGenerator: ServiceGenerator) {

    protected fun <T> createService(serviceClass: Class<T>): T = serviceGenerator.createService(serviceClass)
}
