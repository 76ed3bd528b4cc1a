/*
 * JNA callback that takes a Long callbackData and a by-value I16 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructI16.UniffiByValue,
    ): Unit
}
