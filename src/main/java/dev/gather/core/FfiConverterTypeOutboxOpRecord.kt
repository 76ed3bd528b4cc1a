/*
 * Serializes an OutboxOpRecord as id, kind, activityId, payload and attempts, in that fixed order
 * for read, write and allocationSize.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeOutboxOpRecord: FfiConverterRustBuffer<OutboxOpRecord> {
    /**
     * kind and activityId are both strings, and id and attempts are both longs, so a reordered
     * read would still compile but assign values to the wrong fields.
     */
    override fun read(buf: ByteBuffer): OutboxOpRecord {
        return OutboxOpRecord(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: OutboxOpRecord) = (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`kind`) +
            FfiConverterString.allocationSize(value.`activityId`) +
            FfiConverterByteArray.allocationSize(value.`payload`) +
            FfiConverterLong.allocationSize(value.`attempts`)
    )

    override fun write(value: OutboxOpRecord, buf: ByteBuffer) {
            FfiConverterLong.write(value.`id`, buf)
            FfiConverterString.write(value.`kind`, buf)
            FfiConverterString.write(value.`activityId`, buf)
            FfiConverterByteArray.write(value.`payload`, buf)
            FfiConverterLong.write(value.`attempts`, buf)
    }
}
