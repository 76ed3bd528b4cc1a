/*
 * Encodes CheckInStatus as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1, and reordering the constants changes every encoded value.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCheckInStatus: FfiConverterRustBuffer<CheckInStatus> {
    override fun read(buf: ByteBuffer) = try {
        // A value of 0, or one above the number of constants, indexes outside values() and is
        // rethrown.
        CheckInStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CheckInStatus) = 4UL

    override fun write(value: CheckInStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
