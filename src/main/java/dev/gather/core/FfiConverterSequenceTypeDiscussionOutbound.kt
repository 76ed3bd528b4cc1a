/*
 * Reads and writes a list of DiscussionOutbound as a four-byte count and then each element in
 * order, passing every element to FfiConverterTypeDiscussionOutbound.
 */
package dev.gather.core

import java.nio.ByteBuffer

object FfiConverterSequenceTypeDiscussionOutbound: FfiConverterRustBuffer<List<DiscussionOutbound>> {
    override fun read(buf: ByteBuffer): List<DiscussionOutbound> {
        val len = buf.getInt()
        return List<DiscussionOutbound>(len) {
            FfiConverterTypeDiscussionOutbound.read(buf)
        }
    }

    override fun allocationSize(value: List<DiscussionOutbound>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDiscussionOutbound.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DiscussionOutbound>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDiscussionOutbound.write(it, buf)
        }
    }
}
