/*
 * Converts a DiscussionMessage to and from a byte buffer as sender key bytes, a Long timestamp,
 * the text and a sequence of DiscussionMedia, always in that order.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionMessage: FfiConverterRustBuffer<DiscussionMessage> {
    override fun read(buf: ByteBuffer): DiscussionMessage {
        return DiscussionMessage(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterString.read(buf),
                FfiConverterSequenceTypeDiscussionMedia.read(buf),
        )
    }

    override fun allocationSize(value: DiscussionMessage) = (
            FfiConverterByteArray.allocationSize(value.`senderPublicKey`) +
                    FfiConverterLong.allocationSize(value.`sentAt`) +
                    FfiConverterString.allocationSize(value.`text`) +
                    FfiConverterSequenceTypeDiscussionMedia.allocationSize(value.`media`)
            )

    /**
     * The write order here must match the constructor order in read, because fields are located
     * only by their position in the buffer.
     */
    override fun write(value: DiscussionMessage, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`senderPublicKey`, buf)
        FfiConverterLong.write(value.`sentAt`, buf)
        FfiConverterString.write(value.`text`, buf)
        FfiConverterSequenceTypeDiscussionMedia.write(value.`media`, buf)
    }
}
