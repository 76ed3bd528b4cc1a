/*
 * JNA callback that takes a Long callbackData and a by-value U16 result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructU16.UniffiByValue,
    ): Unit
}
