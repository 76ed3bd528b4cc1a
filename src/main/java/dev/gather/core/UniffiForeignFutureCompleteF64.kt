/*
 * JNA callback that takes a Long callbackData and a by-value F64 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructF64.UniffiByValue,
    ): Unit
}
