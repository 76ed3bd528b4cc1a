package dev.gather.android.debug

import dev.gather.android.platform.security.SecureStoreHealth

/**
 * Defaults mean nothing found yet; a null selfCheckOk means no check has run.
 */
internal data class LocalFoundationState(
    val identityUuid: String? = null,
    val identityPresent: Boolean = false,
    val hasDatabaseKey: Boolean = false,
    val databasePath: String = "",
    val databaseExists: Boolean = false,
    val databaseOpened: Boolean = false,
    val selfCheckOk: Boolean? = null,
    val health: SecureStoreHealth = SecureStoreHealth.healthy(),
    val lastError: String? = null,
)
