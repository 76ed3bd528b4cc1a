/*
 * Encodes a list of byte arrays as a 4-byte element count followed by each array's own encoding in
 * order.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<ByteArray>> {
    override fun read(buf: ByteBuffer): List<ByteArray> {
        val len = buf.getInt()
        return List<ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<ByteArray>): ULong {
        val sizeForLength = 4UL
        // Each element's size comes from the byte-array converter, so an empty list needs only the
        // 4 count bytes.
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}
