/*
 * Encodes a CheckInCodeOut as its bucket through FfiConverterULong followed by its tokenHash
 * through FfiConverterByteArray, with read, write and allocationSize all using that same two-field
 * order.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterTypeCheckInCodeOut: FfiConverterRustBuffer<CheckInCodeOut> {
    override fun read(buf: ByteBuffer): CheckInCodeOut {
        return CheckInCodeOut(
            bucket = FfiConverterULong.read(buf),
            tokenHash = FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: CheckInCodeOut): ULong = (
            FfiConverterULong.allocationSize(value.bucket) +
            FfiConverterByteArray.allocationSize(value.tokenHash)
    )

    override fun write(value: CheckInCodeOut, buf: ByteBuffer) {
        // bucket must go first, as read expects it before tokenHash.
        FfiConverterULong.write(value.bucket, buf)
        FfiConverterByteArray.write(value.tokenHash, buf)
    }
}
