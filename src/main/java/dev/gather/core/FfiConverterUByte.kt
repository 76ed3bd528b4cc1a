/*
 * Passes UByte as a Byte with the same bits, so 255 crosses as -1 and comes back as 255; nested,
 * it takes one byte.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte = value.toUByte()

    override fun read(buf: ByteBuffer): UByte = lift(buf.get())

    override fun lower(value: UByte): Byte = value.toByte()

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
