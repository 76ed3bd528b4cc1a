/*
 * Converts a MediaChunk to and from a buffer as five unsigned longs: the index, then the plaintext
 * offset and length, then the ciphertext offset and length.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeMediaChunk: FfiConverterRustBuffer<MediaChunk> {
    /**
     * All five reads have the same type, so only their order ties each value to its field; the
     * order must stay index, plainOffset, plainLen, cipherOffset, cipherLen, as in write.
     */
    override fun read(buf: ByteBuffer): MediaChunk {
        return MediaChunk(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: MediaChunk) = (
            FfiConverterULong.allocationSize(value.`index`) +
            FfiConverterULong.allocationSize(value.`plainOffset`) +
            FfiConverterULong.allocationSize(value.`plainLen`) +
            FfiConverterULong.allocationSize(value.`cipherOffset`) +
            FfiConverterULong.allocationSize(value.`cipherLen`)
    )

    override fun write(value: MediaChunk, buf: ByteBuffer) {
            FfiConverterULong.write(value.`index`, buf)
            FfiConverterULong.write(value.`plainOffset`, buf)
            FfiConverterULong.write(value.`plainLen`, buf)
            FfiConverterULong.write(value.`cipherOffset`, buf)
            FfiConverterULong.write(value.`cipherLen`, buf)
    }
}
