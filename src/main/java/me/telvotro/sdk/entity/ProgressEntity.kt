/*
 * Pairs a progress value with a result that may be null.
 */
package me.telvotro.sdk.entity

data class ProgressEntity<T>(val progress: Double, val result: T?)
