/*
 * Encodes a list of OutboxOpRecord as a four-byte count and then each record in list order,
 * delegating every record to FfiConverterTypeOutboxOpRecord.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeOutboxOpRecord: FfiConverterRustBuffer<List<OutboxOpRecord>> {
    override fun read(buf: ByteBuffer): List<OutboxOpRecord> {
        val len = buf.getInt()
        // Elements are read one after another from the current buffer position, so list order
        // matches the order written.
        return List<OutboxOpRecord>(len) {
            FfiConverterTypeOutboxOpRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<OutboxOpRecord>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOutboxOpRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OutboxOpRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeOutboxOpRecord.write(it, buf)
        }
    }
}
