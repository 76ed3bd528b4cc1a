/*
 * Wraps the CheckInQrPayload converter with a one-byte presence tag: null writes only a 0 and
 * sizes to 1 byte, a value writes 1 before its payload bytes.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeCheckInQrPayload: FfiConverterRustBuffer<CheckInQrPayload?> {
    override fun read(buf: ByteBuffer): CheckInQrPayload? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterTypeCheckInQrPayload.read(buf)
        }

    override fun allocationSize(value: CheckInQrPayload?): ULong =
        value?.let {
            1UL + FfiConverterTypeCheckInQrPayload.allocationSize(it)
        } ?: 1UL

    override fun write(value: CheckInQrPayload?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCheckInQrPayload.write(value, buf)
        }
    }
}
