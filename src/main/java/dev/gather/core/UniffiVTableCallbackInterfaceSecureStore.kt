/*
 * JNA structure of callback references for the secure store: save, load, delete and a free hook,
 * in the order the native side expects. uniffiSetValue copies all four references, and the
 * by-value subclass lets the table be handed to native code whole.
 */
package dev.gather.core

import com.sun.jna.Structure

/**
 * Native code reads these slots by position, so reordering this list changes which callback each
 * slot calls.
 */
@Structure.FieldOrder("save", "load", "delete", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceSecureStore(
    @JvmField internal var `save`: UniffiCallbackInterfaceSecureStoreMethod0? = null,
    @JvmField internal var `load`: UniffiCallbackInterfaceSecureStoreMethod1? = null,
    @JvmField internal var `delete`: UniffiCallbackInterfaceSecureStoreMethod2? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSecureStore) {
        `save` = other.`save`
        `load` = other.`load`
        `delete` = other.`delete`
        uniffiFree = other.uniffiFree
    }

    internal class UniffiByValue(
        `save`: UniffiCallbackInterfaceSecureStoreMethod0? = null,
        `load`: UniffiCallbackInterfaceSecureStoreMethod1? = null,
        `delete`: UniffiCallbackInterfaceSecureStoreMethod2? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceSecureStore(
        `save`,
        `load`,
        `delete`,
        uniffiFree,
    ),
        Structure.ByValue
}
