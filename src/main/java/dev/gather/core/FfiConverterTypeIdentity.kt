/*
 * Passes an Identity across the native boundary as a pointer, written into buffers as its raw
 * 64-bit address.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeIdentity: FfiConverter<Identity, Pointer> {
    override fun lower(value: Identity): Pointer = value.uniffiClonePointer()
    override fun lift(value: Pointer): Identity = Identity(value)

    /**
     * Rebuilds the pointer from the 8-byte address that write stored, which matches
     * allocationSize.
     */
    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))
    override fun allocationSize(value: Identity) = 8UL
    override fun write(value: Identity, buf: ByteBuffer) {
            buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
