/*
 * JNA structure for a native call's outcome: a byte code plus an error buffer, read through the
 * three flag properties.
 */
package dev.gather.core

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField
    internal var code: Byte = 0

    @JvmField
    internal var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    /**
     * Codes 0, 1 and 2 map to success, error and panic; any other code, say 3, leaves all three
     * flags false, and a fresh status reads as success.
     */
    val isSuccess: Boolean
        get() = code == 0.toByte()

    val isError: Boolean
        get() = code == 1.toByte()

    val isPanic: Boolean
        get() = code == 2.toByte()

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
