/*
 * Converts a ConnectionOutboxRecord to and from a ByteBuffer as five values laid end to end in one
 * fixed order. Read, allocationSize and write must keep that order in step, because the bytes
 * carry no field tags.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionOutboxRecord: FfiConverterRustBuffer<ConnectionOutboxRecord> {
    override fun read(buf: ByteBuffer): ConnectionOutboxRecord {
        return ConnectionOutboxRecord(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * Sizes the buffer before write is called. For example, the three Long fields add 8 bytes
     * each, 24 in total, on top of whatever the string and the byte array need.
     */
    override fun allocationSize(value: ConnectionOutboxRecord) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.peerUserId) +
            FfiConverterByteArray.allocationSize(value.ciphertext) +
            FfiConverterLong.allocationSize(value.createdAt) +
            FfiConverterLong.allocationSize(value.attempts)
    )

    override fun write(value: ConnectionOutboxRecord, buf: ByteBuffer) {
            FfiConverterLong.write(value.id, buf)
            FfiConverterString.write(value.peerUserId, buf)
            FfiConverterByteArray.write(value.ciphertext, buf)
            FfiConverterLong.write(value.createdAt, buf)
            FfiConverterLong.write(value.attempts, buf)
    }
}
