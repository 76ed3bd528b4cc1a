/*
 * Passes UInt as an Int with the same bits, so values above 2147483647 cross as negative Ints;
 * nested, it takes four bytes.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt = value.toUInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun lower(value: UInt): Int = value.toInt()

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
