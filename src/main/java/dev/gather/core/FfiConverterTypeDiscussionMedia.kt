/*
 * Converts a DiscussionMedia to and from a byte buffer as two strings, mediaId and then mediaRef.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDiscussionMedia: FfiConverterRustBuffer<DiscussionMedia> {
    override fun read(buf: ByteBuffer): DiscussionMedia {
        // Both fields have the same type, so swapping these reads would still compile but would
        // silently exchange the two values.
        return DiscussionMedia(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: DiscussionMedia) = (
            FfiConverterString.allocationSize(value.`mediaId`) +
            FfiConverterString.allocationSize(value.`mediaRef`)
    )

    override fun write(value: DiscussionMedia, buf: ByteBuffer) {
        FfiConverterString.write(value.`mediaId`, buf)
        FfiConverterString.write(value.`mediaRef`, buf)
    }
}
