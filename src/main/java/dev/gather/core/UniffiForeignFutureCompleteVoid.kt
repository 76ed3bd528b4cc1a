/*
 * JNA callback that takes a Long callbackData and a by-value Void result struct.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    public fun callback(
        `callbackData`: Long,
        `result`: UniffiForeignFutureStructVoid.UniffiByValue,
    ): Unit
}
