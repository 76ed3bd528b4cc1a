package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Passed across the FFI as a [Pointer]; stored in buffers as a [Long].
 */
public object FfiConverterTypeCheckInEngine: FfiConverter<CheckInEngine, Pointer> {

    /**
     * Passes the result of uniffiClonePointer rather than the pointer this object holds.
     */
    override fun lower(value: CheckInEngine): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer) = CheckInEngine(value)

    override fun read(buf: ByteBuffer): CheckInEngine {
        // The pointer is stored as an 8-byte Long
        return lift(Pointer(buf.getLong()))
    }

    override fun write(value: CheckInEngine, buf: ByteBuffer) {
        // The pointer is stored as an 8-byte Long
        buf.putLong(Pointer.nativeValue(lower(value)))
    }

    /**
     * Always 8, matching the single putLong in write.
     */
    override fun allocationSize(value: CheckInEngine) = 8UL
}
