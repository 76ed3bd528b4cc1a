/*
 * JNA callback that takes a Long callbackData and a by-value U8 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructU8.UniffiByValue,
    ): Unit
}
