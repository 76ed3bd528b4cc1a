/*
 * In-memory map from hex public key to profile, loaded once from PersistedContextStore. After
 * every change the whole map is written back. A lookup by user id scans all values and returns the
 * first match. The map itself has no locking; only the store's writes are synchronized.
 */
package dev.gather.android.session

import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.publicKeyHex

class ProfileCache(private val store: PersistedContextStore) {
  private val profiles = store.loadProfiles().toMutableMap()

  fun getByPublicKey(publicKeyHex: String): GlobalProfileDto? = profiles[publicKeyHex]

  fun getByUserId(userId: String): GlobalProfileDto? = profiles.values.firstOrNull { it.userId == userId }

  fun put(profile: GlobalProfileDto) {
    profiles[profile.publicKeyHex()] = profile
    store.saveProfiles(profiles.toMap())
  }

  fun removeByPublicKey(publicKeyHex: String) {
    // Saves only when something was actually removed.
    if (profiles.remove(publicKeyHex) != null) store.saveProfiles(profiles.toMap())
  }

  fun removeByUserId(userId: String) {
    val key = profiles.entries.firstOrNull { it.value.userId == userId }?.key ?: return
    profiles.remove(key)
    store.saveProfiles(profiles.toMap())
  }

  fun clear() {
    profiles.clear()
    store.saveProfiles(emptyMap())
  }
}
