/*
 * Serializes an InviteOutput as its commits list followed by its welcome bytes, the order that
 * read, write and allocationSize all share.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeInviteOutput: FfiConverterRustBuffer<InviteOutput> {
    override fun read(buf: ByteBuffer): InviteOutput {
        return InviteOutput(
            FfiConverterSequenceByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: InviteOutput) = (
            FfiConverterSequenceByteArray.allocationSize(value.`commits`) +
            FfiConverterByteArray.allocationSize(value.`welcome`)
    )

    /**
     * commits must go first, because read takes the sequence before the single byte array.
     */
    override fun write(value: InviteOutput, buf: ByteBuffer) {
            FfiConverterSequenceByteArray.write(value.`commits`, buf)
            FfiConverterByteArray.write(value.`welcome`, buf)
    }
}
