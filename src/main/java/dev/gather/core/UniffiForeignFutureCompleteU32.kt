/*
 * JNA callback that takes a Long callbackData and a by-value U32 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructU32.UniffiByValue,
    ): Unit
}
