package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Passed across the FFI as a [Pointer]; stored in buffers as a [Long].
 */
public object FfiConverterTypeConnectionEngine: FfiConverter<ConnectionEngine, Pointer> {

    /**
     * Passes the result of uniffiClonePointer rather than the pointer this object holds.
     */
    override fun lower(value: ConnectionEngine): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer) = ConnectionEngine(value)

    override fun read(buf: ByteBuffer): ConnectionEngine {
        // The pointer is stored as an 8-byte Long
        return lift(Pointer(buf.getLong()))
    }

    override fun write(value: ConnectionEngine, buf: ByteBuffer) {
        // The pointer is stored as an 8-byte Long
        buf.putLong(Pointer.nativeValue(lower(value)))
    }

    /**
     * Always 8, matching the putLong in write.
     */
    override fun allocationSize(value: ConnectionEngine) = 8UL
}
