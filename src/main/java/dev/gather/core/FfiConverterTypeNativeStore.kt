/*
 * Moves a NativeStore across the native boundary by pointer, storing the raw address in buffers as
 * a single 8-byte long.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeNativeStore: FfiConverter<NativeStore, Pointer> {
    override fun lower(value: NativeStore): Pointer = value.uniffiClonePointer()
    override fun lift(value: Pointer): NativeStore = NativeStore(value)

    /**
     * lift wraps the rebuilt pointer in a new NativeStore.
     */
    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))
    override fun allocationSize(value: NativeStore) = 8UL
    override fun write(value: NativeStore, buf: ByteBuffer) {
            buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
