/*
 * JNA callback that takes a Long callbackData and a by-value U64 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructU64.UniffiByValue,
    ): Unit
}
