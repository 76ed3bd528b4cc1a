/*
 * JNA callback that takes a Long callbackData and a by-value RustBuffer result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructRustBuffer.UniffiByValue,
    ): Unit
}
