/*
 * Encodes a DiscussionStatus as a 4-byte int holding its ordinal plus one.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionStatus: FfiConverterRustBuffer<DiscussionStatus> {
    override fun read(buf: ByteBuffer) = try {
        // For example, 1 maps to values()[0], while any value below 1 or above the constant count
        // falls outside the array and is rethrown below.
        DiscussionStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: DiscussionStatus) = 4UL

    override fun write(value: DiscussionStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
