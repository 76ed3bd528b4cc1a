/*
 * Moves a list of MediaChunk through a byte buffer as a four-byte count followed by the elements
 * in order, each encoded by FfiConverterTypeMediaChunk.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeMediaChunk: FfiConverterRustBuffer<List<MediaChunk>> {
    override fun read(buf: ByteBuffer): List<MediaChunk> {
        val len = buf.getInt()
        return List<MediaChunk>(len) {
            FfiConverterTypeMediaChunk.read(buf)
        }
    }

    override fun allocationSize(value: List<MediaChunk>): ULong {
        val sizeForLength = 4UL
        // Sums each element's own size, so three chunks need 4 bytes plus their three sizes.
        val sizeForItems = value.map { FfiConverterTypeMediaChunk.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MediaChunk>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMediaChunk.write(it, buf)
        }
    }
}
