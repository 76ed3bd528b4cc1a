/*
 * JNA callback that takes a Long callbackData and a by-value Pointer result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompletePointer : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructPointer.UniffiByValue,
    ): Unit
}
