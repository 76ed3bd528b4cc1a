/*
 * JNA callback shaped like SecureStore.load: a handle and key buffer, an out-return RustBuffer,
 * and a call status.
 */
package dev.gather.core

internal interface UniffiCallbackInterfaceSecureStoreMethod1 : com.sun.jna.Callback {
    public fun callback(
        uniffiHandle: kotlin.Long,
        `key`: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
