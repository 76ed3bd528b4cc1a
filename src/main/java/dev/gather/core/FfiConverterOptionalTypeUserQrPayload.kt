/*
 * Adds a one-byte presence flag in front of the UserQrPayload encoding so a missing payload can be
 * passed in a buffer.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeUserQrPayload: FfiConverterRustBuffer<UserQrPayload?> {
    override fun read(buf: ByteBuffer): UserQrPayload? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterTypeUserQrPayload.read(buf)
        }

    /**
     * For example, null sizes to 1 byte, while a payload whose own size is n sizes to n + 1.
     */
    override fun allocationSize(value: UserQrPayload?): ULong =
        value?.let {
            1UL + FfiConverterTypeUserQrPayload.allocationSize(it)
        } ?: 1UL

    override fun write(value: UserQrPayload?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeUserQrPayload.write(value, buf)
        }
    }
}
