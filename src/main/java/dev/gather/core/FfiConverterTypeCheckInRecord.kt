/*
 * Converts a CheckInRecord, with its twelve fields, to and from a byte buffer through per-type
 * converters. write emits the fields in a fixed order, read consumes them in that same order into
 * the positional constructor, and allocationSize adds up each field's size over the same list.
 * Compared with the CheckInDraft layout, it adds userPublicKey, manual and synced and moves
 * recordCiphertext earlier, so the two layouts cannot be used in place of each other.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCheckInRecord: FfiConverterRustBuffer<CheckInRecord> {
    override fun read(buf: ByteBuffer): CheckInRecord {
        // Several fields share a type: four byte arrays, two booleans, two strings and two
        // unsigned longs. Only position separates them, so swapping two entries of the same type
        // would still decode without error but would fill the wrong fields.
        return CheckInRecord(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CheckInRecord) = (
            FfiConverterString.allocationSize(value.`activityId`) +
            FfiConverterByteArray.allocationSize(value.`userPublicKey`) +
            FfiConverterInt.allocationSize(value.`method`) +
            FfiConverterBoolean.allocationSize(value.`manual`) +
            FfiConverterByteArray.allocationSize(value.`recordCiphertext`) +
            FfiConverterByteArray.allocationSize(value.`tokenHash`) +
            FfiConverterByteArray.allocationSize(value.`proof`) +
            FfiConverterLong.allocationSize(value.`signedAt`) +
            FfiConverterULong.allocationSize(value.`deviceSeq`) +
            FfiConverterBoolean.allocationSize(value.`synced`) +
            FfiConverterString.allocationSize(value.`code`) +
            FfiConverterULong.allocationSize(value.`bucket`)
    )

    override fun write(value: CheckInRecord, buf: ByteBuffer) {
        FfiConverterString.write(value.`activityId`, buf)
        FfiConverterByteArray.write(value.`userPublicKey`, buf)
        FfiConverterInt.write(value.`method`, buf)
        FfiConverterBoolean.write(value.`manual`, buf)
        FfiConverterByteArray.write(value.`recordCiphertext`, buf)
        FfiConverterByteArray.write(value.`tokenHash`, buf)
        FfiConverterByteArray.write(value.`proof`, buf)
        FfiConverterLong.write(value.`signedAt`, buf)
        FfiConverterULong.write(value.`deviceSeq`, buf)
        FfiConverterBoolean.write(value.`synced`, buf)
        FfiConverterString.write(value.`code`, buf)
        FfiConverterULong.write(value.`bucket`, buf)
    }
}
