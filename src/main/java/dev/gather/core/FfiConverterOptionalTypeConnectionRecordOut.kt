/*
 * Reads and writes a nullable ConnectionRecordOut behind a single presence byte, delegating the
 * record to its non-optional converter, so the optional form is always one byte longer than a
 * present record.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeConnectionRecordOut: FfiConverterRustBuffer<ConnectionRecordOut?> {
    override fun read(buf: ByteBuffer): ConnectionRecordOut? =
        if (buf.get().toInt() == 0) {
            null
        } else {
            FfiConverterTypeConnectionRecordOut.read(buf)
        }

    override fun allocationSize(value: ConnectionRecordOut?): ULong =
        value?.let {
            1UL + FfiConverterTypeConnectionRecordOut.allocationSize(it)
        } ?: 1UL

    override fun write(value: ConnectionRecordOut?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConnectionRecordOut.write(value, buf)
        }
    }
}
