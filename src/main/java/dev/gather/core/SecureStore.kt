/*
 * Contract for byte storage addressed by string key; SecureStoreImpl implements it by forwarding
 * each call to a Rust object.
 */
package dev.gather.core

/**
 * Secure storage capability.
 */
interface SecureStore {
    fun `save`(`key`: kotlin.String, `data`: kotlin.ByteArray)
    fun `load`(`key`: kotlin.String): kotlin.ByteArray?
    fun `delete`(`key`: kotlin.String)

    companion object
}
