/*
 * Converts Boolean to a single byte across the boundary. True writes 1 and false writes 0, while
 * lifting treats any nonzero byte, such as 2, as true.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
