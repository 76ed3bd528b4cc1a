/*
 * Contract for turning a returned error buffer into a typed error value.
 */
package dev.gather.core

public interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
