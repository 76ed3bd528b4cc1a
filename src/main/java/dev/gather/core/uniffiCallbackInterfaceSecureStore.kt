/*
 * Bridges native calls back to a Kotlin secure store: each callback looks up the store object by
 * handle, lifts the native arguments, calls the Kotlin method and writes any result or failure
 * back for Rust. The vtable collects the four callbacks and register hands it to the native
 * library; uniffiFree drops the handle once Rust is done with the object.
 */
package dev.gather.core

import com.sun.jna.Pointer

// Put the implementation in an object so we don't pollute the top-level namespace
internal object uniffiCallbackInterfaceSecureStore {
    internal object `save` : UniffiCallbackInterfaceSecureStoreMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `key`: RustBuffer.ByValue,
            `data`: RustBuffer.ByValue,
            `uniffiOutReturn`: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup sits outside the try, so an unknown handle throws InternalException out
            // of the callback instead of filling uniffiCallStatus.
            val uniffiObj = FfiConverterTypeSecureStore.handleMap.get(`uniffiHandle`)
            val makeCall = { ->
                uniffiObj.`save`(
                    FfiConverterString.lift(`key`),
                    FfiConverterByteArray.lift(`data`),
                )
            }
            // save returns Unit, so there is nothing to write back.
            val writeReturn = { `_`: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                // Rust receives the exception's toString text as a lowered string in the error
                // buffer.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object `load` : UniffiCallbackInterfaceSecureStoreMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `key`: RustBuffer.ByValue,
            `uniffiOutReturn`: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSecureStore.handleMap.get(`uniffiHandle`)
            val makeCall = { ->
                uniffiObj.`load`(
                    FfiConverterString.lift(`key`),
                )
            }
            // Lowers the optional bytes, so a null result from load reaches Rust as an absent
            // value, and stores that buffer in the out-parameter.
            val writeReturn = { value: kotlin.ByteArray? ->
                uniffiOutReturn.setValue(
                    FfiConverterOptionalByteArray.lower(value),
                )
            }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object `delete` : UniffiCallbackInterfaceSecureStoreMethod2 {
        override fun callback(
            `uniffiHandle`: Long,
            `key`: RustBuffer.ByValue,
            `uniffiOutReturn`: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSecureStore.handleMap.get(`uniffiHandle`)
            val makeCall = { ->
                uniffiObj.`delete`(
                    FfiConverterString.lift(`key`),
                )
            }
            val writeReturn = { `_`: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            // Throws InternalException if the handle was already removed, so each handle can be
            // freed only once.
            FfiConverterTypeSecureStore.handleMap.remove(`handle`)
        }
    }

    /**
     * Keeping the table in this object holds the struct and its callbacks reachable for as long as
     * native code may call them.
     */
    internal var vtable =
        UniffiVTableCallbackInterfaceSecureStore.UniffiByValue(
            `save`,
            `load`,
            `delete`,
            uniffiFree,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_gather_core_fn_init_callback_vtable_securestore(vtable)
    }
}
