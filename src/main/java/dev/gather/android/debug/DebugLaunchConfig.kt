/*
 * Turns the string extras of a launch intent into an immutable DebugLaunchState in one pass. from
 * reads every key with getStringExtra, so flags and screen choices must be sent as strings. A null
 * intent makes every nullable field null, both flags false and the screen Tabs.
 */
package dev.gather.android.debug

import android.content.Intent
import android.net.Uri
import dev.gather.android.navigation.TabKey

/**
 * Parses debug intent extras into a [DebugLaunchState].
 */
internal object DebugLaunchConfig {
    const val EXTRA_DEV_INVITE = "dev.gather.android.extra.DEV_INVITE"
    const val EXTRA_REGISTRY_URL = "dev.gather.android.extra.REGISTRY_URL"
    const val EXTRA_INITIAL_TAB = "dev.gather.android.extra.INITIAL_TAB"
    const val EXTRA_DEBUG_SCREEN = "dev.gather.android.extra.DEBUG_SCREEN"
    const val EXTRA_FIXTURE = "dev.gather.android.extra.FIXTURE"
    const val EXTRA_FIXTURE_IDENTITY = "dev.gather.android.extra.FIXTURE_IDENTITY"
    const val EXTRA_FIXTURE_ROUTE = "dev.gather.android.extra.FIXTURE_ROUTE"
    const val EXTRA_FIXTURE_STATE = "dev.gather.android.extra.FIXTURE_STATE"
    const val EXTRA_RESET_LOCAL = "dev.gather.android.extra.RESET_LOCAL"

    fun from(intent: Intent?): DebugLaunchState {
        val inviteInput = intent?.getStringExtra(EXTRA_DEV_INVITE)
        // A blank override counts as absent. A value that fails to parse, or has no host such as a
        // bare word, leaves registryHost null while registryUrl keeps the raw text.
        val registryOverride = intent?.getStringExtra(EXTRA_REGISTRY_URL)?.takeIf { it.isNotBlank() }
        val registryHost = registryOverride?.let {
            runCatching { Uri.parse(it).host }.getOrNull()
        }
        return DebugLaunchState(
            inviteInjected = !inviteInput.isNullOrBlank(),
            registryHost = registryHost,
            registryUrl = registryOverride,
            initialTab = TabKey.fromExtra(intent?.getStringExtra(EXTRA_INITIAL_TAB)),
            debugScreen = when (intent?.getStringExtra(EXTRA_DEBUG_SCREEN)?.trim()?.lowercase()) {
                "probe" -> DebugScreen.Probe
                "design-system", "designsystem" -> DebugScreen.DesignSystem
                else -> DebugScreen.Tabs
            },
            fixture = intent.flag(EXTRA_FIXTURE),
            fixtureIdentity = intent?.getStringExtra(EXTRA_FIXTURE_IDENTITY),
            fixtureRoute = intent?.getStringExtra(EXTRA_FIXTURE_ROUTE),
            fixtureState = intent?.getStringExtra(EXTRA_FIXTURE_STATE),
            resetLocal = intent.flag(EXTRA_RESET_LOCAL),
        )
    }

    /**
     * The value is trimmed and lowercased before matching, so " TRUE " is true; "0", "on" or a
     * missing extra is false.
     */
    private fun Intent?.flag(name: String): Boolean =
        this?.getStringExtra(name)?.trim()?.lowercase() in setOf("1", "true", "yes")
}
