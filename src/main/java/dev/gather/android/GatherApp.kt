/*
 * Root composable that chooses between a debug probe screen, a design-system gallery and the
 * normal session-driven app. In the session path, an AppSession is built for the current
 * environment. It is started from a launched effect and closed when it leaves composition. Its
 * startup state then selects an onboarding screen, an error screen with retry, or the tabbed
 * scaffold.
 */
package dev.gather.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.gather.android.debug.DebugLaunchState
import dev.gather.android.debug.DebugScreen
import dev.gather.android.debug.DesignSystemGalleryScreen
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.identity.IdentityBackupScreen
import dev.gather.android.features.identity.IdentityWelcomeScreen
import dev.gather.android.features.profile.ProfileRegisterScreen
import dev.gather.android.navigation.TabKey
import dev.gather.android.session.AppSession
import dev.gather.android.session.StartupState
import dev.gather.android.ui.RootScaffold
import dev.gather.android.ui.StartupErrorScreen
import dev.gather.android.ui.StartupLoadingScreen
import kotlinx.coroutines.launch

@Composable
internal fun GatherApp(state: DebugLaunchState? = null, route: String? = null) {
    // The screen choice is keyed on the launch state, so passing a different state resets it. With
    // no state, it starts on Tabs.
    var screen by remember(state) { mutableStateOf(state?.debugScreen ?: DebugScreen.Tabs) }
    val colors = GatherTheme.colors
    when (screen) {
        DebugScreen.Probe -> Column(Modifier.fillMaxSize().background(colors.canvas)) {
            GTopAppBar(
                "开发者自检",
                null,
                "DEBUG",
                false,
                false,
                { screen = DebugScreen.Tabs },
            )
            // weight(1f) gives the probe all the height left below the app bar.
            ProbeScreen(Modifier.weight(1f), state)
        }
        DebugScreen.DesignSystem -> DesignSystemGalleryScreen { screen = DebugScreen.Tabs }
        // The tabs flow gets a callback that switches this root to the probe screen.
        DebugScreen.Tabs -> SessionRoot(state, route) { screen = DebugScreen.Probe }
    }
}

@Composable
private fun SessionRoot(
    debugState: DebugLaunchState?,
    deepLinkRoute: String?,
    onOpenProbe: () -> Unit,
) {
    val context = LocalContext.current
    // The environment is recomputed only when the debug state changes. A new environment in turn
    // builds a new session.
    val appEnvironment = remember(debugState) { AppEnvironment.from(debugState) }
    val session = remember(appEnvironment) {
        // The session is given the application context, which outlives the activity hosting this
        // composition.
        AppSession(context.applicationContext, appEnvironment)
    }
    val scope = rememberCoroutineScope()

    // start runs in the effect's coroutine and is cancelled if the session is replaced.
    LaunchedEffect(session) {
        session.start()
    }
    // close runs when the session leaves composition or is replaced, pairing each start with a
    // close.
    DisposableEffect(session) {
        onDispose { session.close() }
    }

    // In the Error branch, retry calls start again from the composition's coroutine scope.
    when (val startupState = session.startupState) {
        StartupState.Bootstrapping -> StartupLoadingScreen()
        StartupState.NeedsIdentity -> IdentityWelcomeScreen(session = session)
        // If identity is null, the backup screen receives empty strings.
        StartupState.NeedsBackup -> IdentityBackupScreen(
            mnemonic = session.identity?.mnemonic().orEmpty(),
            uuid = session.identity?.uuid().orEmpty(),
            onBack = { session.discardUnbackedIdentity() },
            onConfirmed = { session.markIdentityBackedUp() },
        )
        StartupState.NeedsProfile -> ProfileRegisterScreen(session = session)
        is StartupState.Error -> StartupErrorScreen(
            message = startupState.message,
            onRetry = { scope.launch { session.start() } },
        )
        // The initial tab falls back to Home, while the deep link is passed on regardless of debug
        // state.
        StartupState.Tabs -> RootScaffold(
            initialTab = debugState?.initialTab ?: TabKey.Home,
            onOpenProbe = onOpenProbe,
            session = session,
            deepLink = deepLinkRoute,
            initialRoute = debugState?.fixtureRoute,
        )
    }
}
