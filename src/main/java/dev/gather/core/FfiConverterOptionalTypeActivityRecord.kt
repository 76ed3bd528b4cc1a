/*
 * Encodes an optional ActivityRecord as a tag byte, 0 for null and 1 for present, then the
 * record's own encoding; allocationSize counts the tag byte plus the record's size.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeActivityRecord: FfiConverterRustBuffer<ActivityRecord?> {
    override fun read(buf: ByteBuffer): ActivityRecord? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterTypeActivityRecord.read(buf)
        }

    override fun allocationSize(value: ActivityRecord?): ULong =
        value?.let {
            1UL + FfiConverterTypeActivityRecord.allocationSize(it)
        } ?: 1UL

    override fun write(value: ActivityRecord?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeActivityRecord.write(value, buf)
        }
    }
}
