/*
 * Encodes a nullable ByteArray as a tag byte, 0 for null and 1 for present, followed by the
 * array's length-prefixed form when present. Read treats any nonzero tag as present, so null takes
 * 1 byte and a 3-byte array takes 8.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalByteArray: FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterByteArray.read(buf)
        }

    /**
     * One tag byte, plus the byte array's own size when non-null.
     */
    override fun allocationSize(value: ByteArray?): ULong =
        value?.let {
            1UL + FfiConverterByteArray.allocationSize(it)
        } ?: 1UL

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
