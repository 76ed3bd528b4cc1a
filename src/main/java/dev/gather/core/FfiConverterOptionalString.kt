/*
 * Encodes a nullable String as one tag byte, 0 for null and 1 otherwise, followed by the String
 * encoding when present.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterString.read(buf)
        }

    override fun allocationSize(value: String?): ULong =
        value?.let {
            1UL + FfiConverterString.allocationSize(it)
        } ?: 1UL

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
