/*
 * Encodes a list of DiscussionMedia as a four-byte element count followed by each element in list
 * order, with FfiConverterTypeDiscussionMedia handling every element in read, write and sizing.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeDiscussionMedia: FfiConverterRustBuffer<List<DiscussionMedia>> {
    override fun read(buf: ByteBuffer): List<DiscussionMedia> {
        val len = buf.getInt()
        return List<DiscussionMedia>(len) {
            FfiConverterTypeDiscussionMedia.read(buf)
        }
    }

    override fun allocationSize(value: List<DiscussionMedia>): ULong {
        // An empty list still reserves these 4 bytes for its count.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDiscussionMedia.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DiscussionMedia>, buf: ByteBuffer) {
        // The count goes first because read takes it to know how many elements follow, so write
        // and read must keep this order.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDiscussionMedia.write(it, buf)
        }
    }
}
