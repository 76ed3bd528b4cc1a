/*
 * Converts a list of ConnectionRecordOut to and from a byte buffer as a 4-byte count followed by
 * the elements in order, each one handled by FfiConverterTypeConnectionRecordOut.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeConnectionRecordOut: FfiConverterRustBuffer<kotlin.collections.List<ConnectionRecordOut>> {
    override fun read(buf: ByteBuffer): List<ConnectionRecordOut> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeConnectionRecordOut.read(buf)
        }
    }

    override fun allocationSize(value: List<ConnectionRecordOut>): ULong {
        // Four bytes cover the Int count that write puts first. The element sizes are added on
        // top, so three 8-byte elements give 28.
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConnectionRecordOut.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConnectionRecordOut>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConnectionRecordOut.write(it, buf)
        }
    }
}
