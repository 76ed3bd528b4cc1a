/*
 * Writes a ByteArray as a 4-byte length followed by its bytes, so a 3-byte array takes 7 bytes.
 * Read allocates exactly the length it reads before filling it.
 */
package dev.gather.core

import java.nio.ByteBuffer

/**
 * Inside a buffer: a 4-byte length, then the bytes.
 */
public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    override fun allocationSize(value: ByteArray): ULong {
        return 4UL + value.size.toULong()
    }

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
