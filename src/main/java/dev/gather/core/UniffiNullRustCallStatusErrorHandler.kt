/*
 * Error handler that frees the error buffer unread and reports every CALL_ERROR as one generic
 * InternalException.
 */
package dev.gather.core

public object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
