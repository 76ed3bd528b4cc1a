/*
 * Converts a ConnectionViewOut to and from a ByteBuffer as nine values in one fixed order, two of
 * them optional nested ConnectionRecordOut encodings. Read, allocationSize and write must agree on
 * that order, since nothing in the bytes marks where one field ends.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionViewOut: FfiConverterRustBuffer<ConnectionViewOut> {
    override fun read(buf: ByteBuffer): ConnectionViewOut {
        return ConnectionViewOut(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalTypeConnectionRecordOut.read(buf),
            FfiConverterOptionalTypeConnectionRecordOut.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ConnectionViewOut) = (
            FfiConverterString.allocationSize(value.peerUserId) +
            FfiConverterByteArray.allocationSize(value.peerPublicKey) +
            FfiConverterOptionalTypeConnectionRecordOut.allocationSize(value.myRecord) +
            FfiConverterOptionalTypeConnectionRecordOut.allocationSize(value.peerRecord) +
            FfiConverterString.allocationSize(value.status) +
            FfiConverterString.allocationSize(value.provenance) +
            FfiConverterString.allocationSize(value.peerPhone) +
            FfiConverterString.allocationSize(value.myPhone) +
            FfiConverterBoolean.allocationSize(value.myPhoneRevoked)
    )

    /**
     * The four String fields after the records look alike in the bytes, so a slip in order here
     * would silently mislabel the status, the provenance and the two phone values.
     */
    override fun write(value: ConnectionViewOut, buf: ByteBuffer) {
            FfiConverterString.write(value.peerUserId, buf)
            FfiConverterByteArray.write(value.peerPublicKey, buf)
            FfiConverterOptionalTypeConnectionRecordOut.write(value.myRecord, buf)
            FfiConverterOptionalTypeConnectionRecordOut.write(value.peerRecord, buf)
            FfiConverterString.write(value.status, buf)
            FfiConverterString.write(value.provenance, buf)
            FfiConverterString.write(value.peerPhone, buf)
            FfiConverterString.write(value.myPhone, buf)
            FfiConverterBoolean.write(value.myPhoneRevoked, buf)
    }
}
