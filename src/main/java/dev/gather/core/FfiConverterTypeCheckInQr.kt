/*
 * Converts a CheckInQr to and from a byte buffer as code, bucket, then payload; read and write
 * must keep that order, and allocationSize adds up the sizes of the same three fields.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCheckInQr: FfiConverterRustBuffer<CheckInQr> {
    override fun read(buf: ByteBuffer): CheckInQr {
        // The two strings are told apart only by position: the first value read becomes code and
        // the last becomes payload.
        return CheckInQr(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: CheckInQr) = (
            FfiConverterString.allocationSize(value.`code`) +
            FfiConverterULong.allocationSize(value.`bucket`) +
            FfiConverterString.allocationSize(value.`payload`)
    )

    override fun write(value: CheckInQr, buf: ByteBuffer) {
        FfiConverterString.write(value.`code`, buf)
        FfiConverterULong.write(value.`bucket`, buf)
        FfiConverterString.write(value.`payload`, buf)
    }
}
