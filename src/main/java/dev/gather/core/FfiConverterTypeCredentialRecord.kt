/*
 * Serializes a CredentialRecord into a byte buffer and back as four fields in a fixed order:
 * public key bytes, proof bytes, a signed Long and an unsigned Long.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeCredentialRecord: FfiConverterRustBuffer<CredentialRecord> {
    override fun read(buf: ByteBuffer): CredentialRecord {
        // Kotlin evaluates these arguments left to right, so each read consumes the next field in
        // exactly the order write emitted them.
        return CredentialRecord(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
                FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: CredentialRecord) = (
            FfiConverterByteArray.allocationSize(value.`proverPublicKey`) +
            FfiConverterByteArray.allocationSize(value.`proof`) +
            FfiConverterLong.allocationSize(value.`signedAt`) +
            FfiConverterULong.allocationSize(value.`deviceSeq`)
    )

    override fun write(value: CredentialRecord, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`proverPublicKey`, buf)
        FfiConverterByteArray.write(value.`proof`, buf)
        FfiConverterLong.write(value.`signedAt`, buf)
        FfiConverterULong.write(value.`deviceSeq`, buf)
    }
}
