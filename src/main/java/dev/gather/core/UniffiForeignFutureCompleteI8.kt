/*
 * JNA callback that takes a Long callbackData and a by-value I8 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructI8.UniffiByValue,
    ): Unit
}
