/*
 * JNA callback that takes a Long callbackData and a by-value I64 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructI64.UniffiByValue,
    ): Unit
}
