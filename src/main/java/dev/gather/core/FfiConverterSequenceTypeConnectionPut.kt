/*
 * Encodes a list of ConnectionPut as a 4-byte count plus each element in order, and decodes the
 * same layout with FfiConverterTypeConnectionPut.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeConnectionPut: FfiConverterRustBuffer<kotlin.collections.List<ConnectionPut>> {
    override fun read(buf: ByteBuffer): List<ConnectionPut> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeConnectionPut.read(buf)
        }
    }

    override fun allocationSize(value: List<ConnectionPut>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConnectionPut.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConnectionPut>, buf: ByteBuffer) {
        // The count must come before the elements, because read takes the first four bytes to
        // learn how many records follow.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConnectionPut.write(it, buf)
        }
    }
}
