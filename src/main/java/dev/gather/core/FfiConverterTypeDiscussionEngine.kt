/*
 * Passes a DiscussionEngine across the boundary as a raw native pointer rather than by value.
 * lower hands out a cloned pointer, lift wraps a pointer in a new DiscussionEngine, and read and
 * write store the pointer as a single 8-byte long.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionEngine: FfiConverter<DiscussionEngine, Pointer> {
    override fun lower(value: DiscussionEngine): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): DiscussionEngine {
        return DiscussionEngine(value)
    }

    override fun read(buf: ByteBuffer): DiscussionEngine {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: DiscussionEngine) = 8UL

    override fun write(value: DiscussionEngine, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
