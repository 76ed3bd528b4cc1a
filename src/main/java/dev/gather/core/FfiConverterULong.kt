/*
 * Lifting and lowering only reinterpret bits, so 2^64 - 1 crosses as -1L and comes back unchanged;
 * nested, a value takes exactly eight bytes through putLong and getLong.
 */
package dev.gather.core

import java.nio.ByteBuffer

/**
 * ULong crosses as a Long with the same bits.
 */
public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
