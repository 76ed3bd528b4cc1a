/*
 * JNA callback that takes a Long callbackData and a by-value F32 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructF32.UniffiByValue,
    ): Unit
}
