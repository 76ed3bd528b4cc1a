/*
 * Keeps two JSON blobs in a private SharedPreferences file: the session context and the profile
 * cache keyed by hex public key. Every method is synchronized on the store instance, and writes
 * use commit, so they finish before returning. Missing or undecodable data loads as an empty
 * default instead of throwing.
 */
package dev.gather.android.session

import android.content.Context
import android.content.SharedPreferences
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.PersistedContextV1
import dev.gather.android.model.ProfileCacheV1
import dev.gather.android.networking.JsonProtocol

class PersistedContextStore(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  @Synchronized
  fun load(): PersistedContextV1 {
    val raw = prefs.getString(KEY_CONTEXT, null) ?: return PersistedContextV1()
    // A blob that fails to decode gives a default context, and the next save overwrites it.
    return runCatching {
      JsonProtocol.json.decodeFromString(PersistedContextV1.serializer(), raw)
    }.getOrDefault(PersistedContextV1())
  }

  @Synchronized
  fun save(value: PersistedContextV1) {
    // commit writes synchronously, unlike apply, so the caller's thread waits for the disk write.
    prefs.edit()
      .putString(KEY_CONTEXT, JsonProtocol.json.encodeToString(PersistedContextV1.serializer(), value))
      .commit()
  }

  @Synchronized
  fun loadProfiles(): Map<String, GlobalProfileDto> {
    val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyMap()
    return runCatching {
      JsonProtocol.json.decodeFromString(ProfileCacheV1.serializer(), raw).byPublicKey
    }.getOrDefault(emptyMap())
  }

  @Synchronized
  fun saveProfiles(value: Map<String, GlobalProfileDto>) {
    prefs.edit()
      .putString(KEY_PROFILES, JsonProtocol.json.encodeToString(ProfileCacheV1.serializer(), ProfileCacheV1(value)))
      .commit()
  }

  @Synchronized
  fun clear() {
    // Removes only these two keys; other entries in the same preferences file stay.
    prefs.edit().remove(KEY_CONTEXT).remove(KEY_PROFILES).commit()
  }

  companion object {
    private const val PREFS_NAME = "gather.context"
    private const val KEY_CONTEXT = "v1"
    private const val KEY_PROFILES = "profiles.v1"
  }
}
