/*
 * Converts a DecodedFrame to and from a byte buffer as an unsigned byte, an optional byte array
 * and then a byte array, in that order in all three methods.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeDecodedFrame: FfiConverterRustBuffer<DecodedFrame> {
    override fun read(buf: ByteBuffer): DecodedFrame {
        return DecodedFrame(
            FfiConverterUByte.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * The total size is the sum of each field's encoded size, so the buffer can be sized before
     * write runs.
     */
    override fun allocationSize(value: DecodedFrame) = (
            FfiConverterUByte.allocationSize(value.`frameType`) +
            FfiConverterOptionalByteArray.allocationSize(value.`recipient`) +
            FfiConverterByteArray.allocationSize(value.`payload`)
    )

    override fun write(value: DecodedFrame, buf: ByteBuffer) {
        FfiConverterUByte.write(value.`frameType`, buf)
        FfiConverterOptionalByteArray.write(value.`recipient`, buf)
        FfiConverterByteArray.write(value.`payload`, buf)
    }
}
