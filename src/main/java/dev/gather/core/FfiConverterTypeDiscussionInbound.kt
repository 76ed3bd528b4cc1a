/*
 * Converts a DiscussionInbound to and from a byte buffer as an optional message, a sequence of
 * outbound items and a Boolean flag, each handled by its own converter.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionInbound: FfiConverterRustBuffer<DiscussionInbound> {
    override fun read(buf: ByteBuffer): DiscussionInbound {
        // The nested converters all advance the same buffer, so the message must be read first or
        // the sequence would start at the wrong offset.
        return DiscussionInbound(
            FfiConverterOptionalTypeDiscussionMessage.read(buf),
            FfiConverterSequenceTypeDiscussionOutbound.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DiscussionInbound) = (
            FfiConverterOptionalTypeDiscussionMessage.allocationSize(value.`message`) +
            FfiConverterSequenceTypeDiscussionOutbound.allocationSize(value.`outbound`) +
            FfiConverterBoolean.allocationSize(value.`handled`)
    )

    override fun write(value: DiscussionInbound, buf: ByteBuffer) {
        FfiConverterOptionalTypeDiscussionMessage.write(value.`message`, buf)
        FfiConverterSequenceTypeDiscussionOutbound.write(value.`outbound`, buf)
        FfiConverterBoolean.write(value.`handled`, buf)
    }
}
