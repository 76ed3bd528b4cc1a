/*
 * JNA callback that takes a Long callbackData and a by-value I32 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructI32.UniffiByValue,
    ): Unit
}
