/*
 * JNA callback shaped like SecureStore.delete: a handle and key buffer, an out-return pointer and
 * a call status.
 */
package dev.gather.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSecureStoreMethod2 : com.sun.jna.Callback {
    public fun callback(
        uniffiHandle: kotlin.Long,
        `key`: RustBuffer.ByValue,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
