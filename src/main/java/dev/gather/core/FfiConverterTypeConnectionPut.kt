/*
 * Converts a ConnectionPut by writing its peer id and ciphertext, then nesting the whole
 * ConnectionRecordOut encoding, so any change to that record's layout changes this one too.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionPut: FfiConverterRustBuffer<ConnectionPut> {
    /**
     * Arguments are positional, so the read order must match both the constructor's parameter
     * order and the order write uses.
     */
    override fun read(buf: ByteBuffer): ConnectionPut {
        return ConnectionPut(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeConnectionRecordOut.read(buf),
        )
    }

    override fun allocationSize(value: ConnectionPut) = (
            FfiConverterString.allocationSize(value.peerUserId) +
            FfiConverterByteArray.allocationSize(value.ciphertext) +
            FfiConverterTypeConnectionRecordOut.allocationSize(value.record)
    )

    override fun write(value: ConnectionPut, buf: ByteBuffer) {
            FfiConverterString.write(value.peerUserId, buf)
            FfiConverterByteArray.write(value.ciphertext, buf)
            FfiConverterTypeConnectionRecordOut.write(value.record, buf)
    }
}
