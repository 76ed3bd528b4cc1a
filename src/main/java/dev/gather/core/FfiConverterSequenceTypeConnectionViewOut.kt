/*
 * Writes a list of ConnectionViewOut into a byte buffer as a 4-byte count followed by each element
 * in order, and reads it back with FfiConverterTypeConnectionViewOut.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeConnectionViewOut: FfiConverterRustBuffer<kotlin.collections.List<ConnectionViewOut>> {
    override fun read(buf: ByteBuffer): List<ConnectionViewOut> {
        // The getInt here matches the putInt in write. A count of zero returns an empty list
        // without reading any more bytes.
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeConnectionViewOut.read(buf)
        }
    }

    override fun allocationSize(value: List<ConnectionViewOut>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConnectionViewOut.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConnectionViewOut>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConnectionViewOut.write(it, buf)
        }
    }
}
