/*
 * Encodes and decodes a ConnectionRecordOut as sixteen values laid end to end with no tags or
 * separators, so each read relies on every earlier read having consumed exactly its own bytes.
 * Write emits the fields in the order read expects, and allocationSize adds up the same sixteen
 * sizes so the caller can reserve the buffer first. ConnectionPut embeds this layout, and
 * ConnectionViewOut embeds it through an optional wrapper, so reordering, adding or dropping a
 * field here shifts their encodings as well.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionRecordOut: FfiConverterRustBuffer<ConnectionRecordOut> {
    /**
     * The constructor takes these values by position. Neighbouring values of the same type, such
     * as the two UInt fields or the three byte arrays, would still decode without error if
     * swapped, but into the wrong properties.
     */
    override fun read(buf: ByteBuffer): ConnectionRecordOut {
        return ConnectionRecordOut(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The fixed-width part of this sum is two UInt and two Int values at 4 bytes each, two Long
     * values at 8 bytes each, and one Boolean at 1 byte, for 33 bytes. The strings and byte arrays
     * add their own variable sizes on top.
     */
    override fun allocationSize(value: ConnectionRecordOut) = (
            FfiConverterString.allocationSize(value.ownerUserId) +
            FfiConverterString.allocationSize(value.peerUserId) +
            FfiConverterByteArray.allocationSize(value.peerPublicKey) +
            FfiConverterUInt.allocationSize(value.version) +
            FfiConverterUInt.allocationSize(value.keyEpoch) +
            FfiConverterInt.allocationSize(value.state) +
            FfiConverterInt.allocationSize(value.source) +
            FfiConverterString.allocationSize(value.activityId) +
            FfiConverterByteArray.allocationSize(value.tokenHash) +
            FfiConverterByteArray.allocationSize(value.credential) +
            FfiConverterByteArray.allocationSize(value.f2f) +
            FfiConverterString.allocationSize(value.provenance) +
            FfiConverterString.allocationSize(value.phone) +
            FfiConverterLong.allocationSize(value.phoneGrantedAt) +
            FfiConverterLong.allocationSize(value.updatedAt) +
            FfiConverterBoolean.allocationSize(value.phoneRevoked)
    )

    override fun write(value: ConnectionRecordOut, buf: ByteBuffer) {
            FfiConverterString.write(value.ownerUserId, buf)
            FfiConverterString.write(value.peerUserId, buf)
            FfiConverterByteArray.write(value.peerPublicKey, buf)
            FfiConverterUInt.write(value.version, buf)
            FfiConverterUInt.write(value.keyEpoch, buf)
            FfiConverterInt.write(value.state, buf)
            FfiConverterInt.write(value.source, buf)
            FfiConverterString.write(value.activityId, buf)
            FfiConverterByteArray.write(value.tokenHash, buf)
            FfiConverterByteArray.write(value.credential, buf)
            FfiConverterByteArray.write(value.f2f, buf)
            FfiConverterString.write(value.provenance, buf)
            FfiConverterString.write(value.phone, buf)
            FfiConverterLong.write(value.phoneGrantedAt, buf)
            FfiConverterLong.write(value.updatedAt, buf)
            FfiConverterBoolean.write(value.phoneRevoked, buf)
    }
}
