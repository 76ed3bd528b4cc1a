/*
 * Converts a list of CredentialRecord to and from a byte buffer as a 4-byte count followed by each
 * record in order, using FfiConverterTypeCredentialRecord for every element.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeCredentialRecord: FfiConverterRustBuffer<kotlin.collections.List<CredentialRecord>> {
    override fun read(buf: ByteBuffer): List<CredentialRecord> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeCredentialRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<CredentialRecord>): ULong {
        val sizeForLength = 4UL
        // For an empty list the sum is 0, so the total is just the 4 bytes for the count.
        val sizeForItems = value.sumOf { FfiConverterTypeCredentialRecord.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CredentialRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCredentialRecord.write(it, buf)
        }
    }
}
