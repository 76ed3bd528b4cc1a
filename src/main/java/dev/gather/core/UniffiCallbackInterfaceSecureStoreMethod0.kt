/*
 * JNA callback shaped like SecureStore.save: a handle, key and data buffers, an out-return pointer
 * and a call status.
 */
package dev.gather.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSecureStoreMethod0 : com.sun.jna.Callback {
    public fun callback(
        uniffiHandle: kotlin.Long,
        `key`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
