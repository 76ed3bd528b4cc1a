/*
 * Converts a DiscussionOutbound to and from a byte buffer as a kind string, frame bytes and an
 * optional plaintext string, in the same order in read, allocationSize and write.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionOutbound: FfiConverterRustBuffer<DiscussionOutbound> {
    override fun read(buf: ByteBuffer): DiscussionOutbound {
        return DiscussionOutbound(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: DiscussionOutbound) = (
            FfiConverterString.allocationSize(value.`kind`) +
            FfiConverterByteArray.allocationSize(value.`frame`) +
            FfiConverterOptionalString.allocationSize(value.`plaintext`)
    )

    override fun write(value: DiscussionOutbound, buf: ByteBuffer) {
        FfiConverterString.write(value.`kind`, buf)
        FfiConverterByteArray.write(value.`frame`, buf)
        // The plaintext goes through the optional-string converter, unlike kind, which uses the
        // plain string converter.
        FfiConverterOptionalString.write(value.`plaintext`, buf)
    }
}
