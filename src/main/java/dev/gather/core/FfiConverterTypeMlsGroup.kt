/*
 * Passes an MlsGroup across the native boundary as a pointer; write stores its raw address as one
 * long, which is why allocationSize is 8.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeMlsGroup: FfiConverter<MlsGroup, Pointer> {
    override fun lower(value: MlsGroup): Pointer = value.uniffiClonePointer()
    override fun lift(value: Pointer): MlsGroup = MlsGroup(value)

    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))
    override fun allocationSize(value: MlsGroup) = 8UL
    override fun write(value: MlsGroup, buf: ByteBuffer) {
            buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
