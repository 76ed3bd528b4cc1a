package dev.gather.android

import dev.gather.android.debug.DebugLaunchState

/** Launch environment; the registry URL falls back to a built-in default when unset. */
data class AppEnvironment(
    val registryUrl: String,
    val rpcTimeoutMs: Long = 15_000,
    val fixture: Boolean = false,
    val fixtureIdentity: String? = null,
    val fixtureRoute: String? = null,
    val fixtureState: String? = null,
    val resetLocal: Boolean = false
) {
    companion object {
        fun from(debugState: DebugLaunchState?): AppEnvironment {
            // Trimming first means a whitespace-only value also counts as unset.
            val registry = BuildConfig.GATHER_REGISTRY_URL.trim().ifBlank {
                "https://registry.service.example"
            }
            // Other settings keep their defaults, such as the 15 000 ms timeout.
            // The launch's registry override (never blank), fixture and reset settings come over.
            return AppEnvironment(registry)
                .copy(
                    registryUrl = debugState?.registryUrl?.trim() ?: registry,
                    fixture = debugState?.fixture ?: false,
                    fixtureIdentity = debugState?.fixtureIdentity,
                    fixtureRoute = debugState?.fixtureRoute,
                    fixtureState = debugState?.fixtureState,
                    resetLocal = debugState?.resetLocal ?: false,
                )
        }
    }
}
