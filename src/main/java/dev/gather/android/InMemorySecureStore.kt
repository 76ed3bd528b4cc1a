/*
 * Keeps SecureStore entries in a map guarded by the instance lock, so concurrent save, load and
 * delete calls take turns.
 */
package dev.gather.android

import dev.gather.core.SecureStore

/** Ephemeral SecureStore; state is lost on process death. */
class InMemorySecureStore : SecureStore {
    private val entries = mutableMapOf<String, ByteArray>()

    @Synchronized
    override fun save(key: String, data: ByteArray) {
        // Keeps the caller's array itself, so later changes to it show up in load.
        entries[key] = data
    }

    @Synchronized
    override fun load(key: String): ByteArray? = entries[key]

    @Synchronized
    override fun delete(key: String) {
        entries.remove(key)
    }
}
