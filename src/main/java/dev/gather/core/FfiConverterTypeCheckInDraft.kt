/*
 * Converts a CheckInDraft to and from a byte buffer by handing each of its nine fields to a
 * per-type converter. write and read walk the fields in one fixed order, and allocationSize adds
 * up each field's size so a buffer can be sized before write fills it.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCheckInDraft: FfiConverterRustBuffer<CheckInDraft> {
    override fun read(buf: ByteBuffer): CheckInDraft {
        // Arguments are positional, so their order must match both the constructor's parameters
        // and the order write uses; swapping two entries of the same type, such as the two
        // strings, would still compile but would mix up activityId and code.
        return CheckInDraft(
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CheckInDraft) = (
            FfiConverterString.allocationSize(value.`activityId`) +
            FfiConverterInt.allocationSize(value.`method`) +
            FfiConverterByteArray.allocationSize(value.`tokenHash`) +
            FfiConverterByteArray.allocationSize(value.`proof`) +
            FfiConverterLong.allocationSize(value.`signedAt`) +
            FfiConverterULong.allocationSize(value.`deviceSeq`) +
            FfiConverterByteArray.allocationSize(value.`recordCiphertext`) +
            FfiConverterString.allocationSize(value.`code`) +
            FfiConverterULong.allocationSize(value.`bucket`)
    )

    override fun write(value: CheckInDraft, buf: ByteBuffer) {
        FfiConverterString.write(value.`activityId`, buf)
        FfiConverterInt.write(value.`method`, buf)
        FfiConverterByteArray.write(value.`tokenHash`, buf)
        FfiConverterByteArray.write(value.`proof`, buf)
        FfiConverterLong.write(value.`signedAt`, buf)
        FfiConverterULong.write(value.`deviceSeq`, buf)
        FfiConverterByteArray.write(value.`recordCiphertext`, buf)
        FfiConverterString.write(value.`code`, buf)
        FfiConverterULong.write(value.`bucket`, buf)
    }
}
