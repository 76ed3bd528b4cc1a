/*
 * Encodes an optional DiscussionMessage as a tag byte followed, when the tag is not 0, by the
 * message's own encoding.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDiscussionMessage : FfiConverterRustBuffer<DiscussionMessage?> {
    /**
     * The tag byte is read first and any nonzero value falls through to the message reader, which
     * continues from the next position.
     */
    override fun read(buf: ByteBuffer): DiscussionMessage? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDiscussionMessage.read(buf)
    }

    override fun allocationSize(value: DiscussionMessage?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDiscussionMessage.allocationSize(value)
        }
    }

    override fun write(value: DiscussionMessage?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDiscussionMessage.write(value, buf)
        }
    }
}
