/*
 * Converts a CoPresenceCredentialOut to and from a byte buffer as proverPublicKey, proof,
 * signedAt, then deviceSeq; read, write and allocationSize walk the same four fields in that
 * order.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCoPresenceCredentialOut: FfiConverterRustBuffer<CoPresenceCredentialOut> {
    override fun read(buf: ByteBuffer): CoPresenceCredentialOut {
        // The two byte arrays come first and differ only by position, so swapping proverPublicKey
        // and proof in write would still decode, but into the wrong fields.
        return CoPresenceCredentialOut(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CoPresenceCredentialOut) = (
            FfiConverterByteArray.allocationSize(value.`proverPublicKey`) +
            FfiConverterByteArray.allocationSize(value.`proof`) +
            FfiConverterLong.allocationSize(value.`signedAt`) +
            FfiConverterULong.allocationSize(value.`deviceSeq`)
    )

    override fun write(value: CoPresenceCredentialOut, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`proverPublicKey`, buf)
        FfiConverterByteArray.write(value.`proof`, buf)
        FfiConverterLong.write(value.`signedAt`, buf)
        FfiConverterULong.write(value.`deviceSeq`, buf)
    }
}
