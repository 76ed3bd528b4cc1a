/*
 * Converts a FaceToFaceCredentialOut to and from a byte buffer as four byte arrays (signer key,
 * peer key, nonce and signature) followed by a signed Long.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeFaceToFaceCredentialOut: FfiConverterRustBuffer<FaceToFaceCredentialOut> {
    override fun read(buf: ByteBuffer): FaceToFaceCredentialOut {
        // The four byte-array reads have the same type, so only their position ties each one to
        // signerPublicKey, peerPublicKey, nonce or signature. Reordering them here or in write
        // would swap the keys and the signature without any error.
        return FaceToFaceCredentialOut(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: FaceToFaceCredentialOut) = (
            FfiConverterByteArray.allocationSize(value.`signerPublicKey`) +
            FfiConverterByteArray.allocationSize(value.`peerPublicKey`) +
            FfiConverterByteArray.allocationSize(value.`nonce`) +
            FfiConverterByteArray.allocationSize(value.`signature`) +
            FfiConverterLong.allocationSize(value.`signedAt`)
    )

    override fun write(value: FaceToFaceCredentialOut, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`signerPublicKey`, buf)
        FfiConverterByteArray.write(value.`peerPublicKey`, buf)
        FfiConverterByteArray.write(value.`nonce`, buf)
        FfiConverterByteArray.write(value.`signature`, buf)
        FfiConverterLong.write(value.`signedAt`, buf)
    }
}
