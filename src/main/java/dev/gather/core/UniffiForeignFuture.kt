/*
 * JNA structure that pairs a Long handle with a UniffiForeignFutureFree callback, laid out in that
 * field order; UniffiByValue is the variant passed by value.
 */
package dev.gather.core

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField
    internal var `handle`: kotlin.Long = 0.toLong(),
    @JvmField
    internal var `free`: UniffiForeignFutureFree? = null,
) : Structure() {
    /**
     * Copies both fields from other, so this instance then mirrors it.
     */
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        `handle` = other.`handle`;
        `free` = other.`free`;
    }

    internal class UniffiByValue(
        `handle`: kotlin.Long = 0.toLong(),
        `free`: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(`handle`,`free`,), Structure.ByValue
}
