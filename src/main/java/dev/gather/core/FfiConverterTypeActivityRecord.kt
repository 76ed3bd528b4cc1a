/*
 * Converts an ActivityRecord to and from a byte buffer by putting its ten fields back to back,
 * each through the converter for its type, and writes nothing of its own between them. read, write
 * and allocationSize walk the fields in one fixed order, and that order alone decides where each
 * field sits in the buffer.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterTypeActivityRecord: FfiConverterRustBuffer<ActivityRecord> {
    override fun read(buf: ByteBuffer): ActivityRecord {
        return ActivityRecord(
            activityId = FfiConverterString.read(buf),
            serverId = FfiConverterString.read(buf),
            state = FfiConverterInt.read(buf),
            title = FfiConverterString.read(buf),
            startsAt = FfiConverterLong.read(buf),
            capacity = FfiConverterUInt.read(buf),
            organizerPublicKey = FfiConverterByteArray.read(buf),
            detailsCiphertext = FfiConverterByteArray.read(buf),
            endsAt = FfiConverterLong.read(buf),
            details = FfiConverterString.read(buf),
        )
    }

    /**
     * Gives an upper bound, not the exact size: each string is sized at 4 plus 3 bytes per UTF-16
     * char, so a title of "Hi" reserves 10 bytes though write uses only 6.
     */
    override fun allocationSize(value: ActivityRecord): ULong = (
            FfiConverterString.allocationSize(value.activityId) +
            FfiConverterString.allocationSize(value.serverId) +
            FfiConverterInt.allocationSize(value.state) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterLong.allocationSize(value.startsAt) +
            FfiConverterUInt.allocationSize(value.capacity) +
            FfiConverterByteArray.allocationSize(value.organizerPublicKey) +
            FfiConverterByteArray.allocationSize(value.detailsCiphertext) +
            FfiConverterLong.allocationSize(value.endsAt) +
            FfiConverterString.allocationSize(value.details)
    )

    /**
     * Changing this order without changing read the same way would make read put bytes into the
     * wrong fields.
     */
    override fun write(value: ActivityRecord, buf: ByteBuffer) {
        FfiConverterString.write(value.activityId, buf)
        FfiConverterString.write(value.serverId, buf)
        FfiConverterInt.write(value.state, buf)
        FfiConverterString.write(value.title, buf)
        FfiConverterLong.write(value.startsAt, buf)
        FfiConverterUInt.write(value.capacity, buf)
        FfiConverterByteArray.write(value.organizerPublicKey, buf)
        FfiConverterByteArray.write(value.detailsCiphertext, buf)
        FfiConverterLong.write(value.endsAt, buf)
        FfiConverterString.write(value.details, buf)
    }
}
