/*
 * JNA callback that receives a single Long handle and returns nothing.
 */
package dev.gather.core

internal fun interface UniffiForeignFutureFree : com.sun.jna.Callback {
    public fun callback(
        `handle`: Long,
    ): Unit
}
