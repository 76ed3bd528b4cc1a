package dev.gather.android.debug

import dev.gather.android.platform.security.SecureStoreHealth

/**
 * Defaults mean nothing found yet; a null selfCheck means no check has run.
 */
internal data class LocalFoundationState(
    val uuid: String? = null,
    val hasIdentity: Boolean = false,
    val hasDatabaseKey: Boolean = false,
    val dbPath: String = "",
    val dbExists: Boolean = false,
    val storeOpenable: Boolean = false,
    val selfCheck: Boolean? = null,
    val health: SecureStoreHealth = SecureStoreHealth.healthy(),
    val lastError: String? = null,
)
