/*
 * Reads and writes UserQrPayload as its userId string followed by its length-prefixed public key.
 * Read, write and allocationSize must keep that same field order, or each field would be decoded
 * from the other's bytes.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeUserQrPayload: FfiConverterRustBuffer<UserQrPayload> {
    override fun read(buf: ByteBuffer): UserQrPayload {
        return UserQrPayload(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: UserQrPayload) = (
            FfiConverterString.allocationSize(value.`userId`) +
            FfiConverterByteArray.allocationSize(value.`publicKey`)
    )

    override fun write(value: UserQrPayload, buf: ByteBuffer) {
        FfiConverterString.write(value.`userId`, buf)
        FfiConverterByteArray.write(value.`publicKey`, buf)
    }
}
