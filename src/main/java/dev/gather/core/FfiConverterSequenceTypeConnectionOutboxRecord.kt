/*
 * Serializes a list of ConnectionOutboxRecord into a byte buffer and reads it back. A 4-byte count
 * comes first, then each element, written or read in turn by
 * FfiConverterTypeConnectionOutboxRecord.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeConnectionOutboxRecord: FfiConverterRustBuffer<kotlin.collections.List<ConnectionOutboxRecord>> {
    override fun read(buf: ByteBuffer): List<ConnectionOutboxRecord> {
        val len = buf.getInt()
        // Each element is read in the order write emitted it. Every read moves the buffer position
        // past exactly one record.
        return List(len) {
            FfiConverterTypeConnectionOutboxRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<ConnectionOutboxRecord>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConnectionOutboxRecord.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConnectionOutboxRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConnectionOutboxRecord.write(it, buf)
        }
    }
}
