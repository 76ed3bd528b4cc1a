package dev.gather.android.debug

import dev.gather.android.navigation.TabKey

/**
 * Immutable launch-only debug flags parsed from a debug intent.
 */
data class DebugLaunchState(
    val inviteInjected: Boolean = false,
    val registryHost: String? = null,
    val registryUrl: String? = null,
    val initialTab: TabKey = TabKey.Home,
    val debugScreen: DebugScreen = DebugScreen.Tabs,
    val fixture: Boolean = false,
    val fixtureIdentity: String? = null,
    val fixtureRoute: String? = null,
    val fixtureState: String? = null,
    val resetLocal: Boolean = false,
)
