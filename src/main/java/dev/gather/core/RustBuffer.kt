package dev.gather.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * JNA lays out fields in this order, so it must match the native struct.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField
    var capacity: kotlin.Long = 0

    @JvmField
    var len: kotlin.Long = 0

    @JvmField
    var data: Pointer? = null

    /**
     * Copies fields only, so both buffers then point at the same native data.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: kotlin.ULong = 0.toULong()) =
            uniffiRustCall() { status ->
                // Note: need to convert the size to a `Long` value to make this work with JVM.
                UniffiLib.INSTANCE.ffi_gather_core_rustbuffer_alloc(size.toLong(), status)
            }.also {
                // Fails here on a null data pointer instead of at the first read.
                if(it.data == null) {
                    throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
                }
            }

        /**
         * ULong to Long keeps the bits, so values above Long.MAX_VALUE turn negative.
         */
        internal fun create(capacity: kotlin.ULong, len: kotlin.ULong, data: Pointer?): RustBuffer.ByValue {
            val buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) =
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.ffi_gather_core_rustbuffer_free(buf, status)
            }
    }

    @Suppress("TooGenericExceptionThrown")
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len.toLong())?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }

    /**
     * The equivalent of the `*mut RustBuffer` type.
     * Required for callbacks taking in an out pointer.
     */
    class ByReference: RustBuffer(), Structure.ByReference

    /**
     * The equivalent of the `RustBuffer` type, used in structs and anywhere else that the type
     * needs to be passed as a value.
     */
    class ByValue: RustBuffer(), Structure.ByValue
}
