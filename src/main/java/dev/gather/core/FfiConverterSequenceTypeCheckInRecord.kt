/*
 * Converts a list of CheckInRecord to and from a byte buffer as a 4-byte element count followed by
 * each record in list order, with FfiConverterTypeCheckInRecord handling each element.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeCheckInRecord: FfiConverterRustBuffer<kotlin.collections.List<CheckInRecord>> {
    override fun read(buf: ByteBuffer): List<CheckInRecord> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeCheckInRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<CheckInRecord>): ULong {
        val sizeForLength = 4UL
        // An empty list needs only 4 bytes. Two records of 10 and 6 bytes need 4 + 16 = 20.
        val sizeForItems = value.sumOf { FfiConverterTypeCheckInRecord.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CheckInRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCheckInRecord.write(it, buf)
        }
    }
}
