/*
 * Converts a CheckInQrPayload to and from a byte buffer as activityId, code, then bucket, each
 * through its per-type converter, with allocationSize adding up those three sizes.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCheckInQrPayload: FfiConverterRustBuffer<CheckInQrPayload> {
    override fun read(buf: ByteBuffer): CheckInQrPayload {
        // Both strings come first and are told apart only by position, so swapping activityId and
        // code in write would still compile and decode.
        return CheckInQrPayload(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CheckInQrPayload) = (
            FfiConverterString.allocationSize(value.`activityId`) +
            FfiConverterString.allocationSize(value.`code`) +
            FfiConverterULong.allocationSize(value.`bucket`)
    )

    override fun write(value: CheckInQrPayload, buf: ByteBuffer) {
        FfiConverterString.write(value.`activityId`, buf)
        FfiConverterString.write(value.`code`, buf)
        FfiConverterULong.write(value.`bucket`, buf)
    }
}
