package dev.gather.android.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.gather.android.designsystem.components.GBottomBar
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.navigation.GatherNavHost
import dev.gather.android.navigation.TabKey
import dev.gather.android.session.AppSession

/**
 * The root shell: a bottom bar over the nav host. Owns the NavHostController
 * so both the bar and the host share it; selection is derived from the back
 * stack so system back / tab taps stay in sync.
 *
 * @param initialTab tab shown on a fresh start.
 * @param onOpenProbe opens the probe sheet.
 */
@Composable
fun RootScaffold(
    initialTab: TabKey = TabKey.Home,
    onOpenProbe: () -> Unit = {},
    bottomBarVisible: Boolean = true,
    session: AppSession? = null,
    deepLink: String? = null,
    initialRoute: String? = null,
) {
    val navController = rememberNavController()
    // State that updates on every back stack change, so the selection and bar visibility below
    // recompose with navigation.
    val backStack by navController.currentBackStackEntryAsState()
    // Selection follows the current back stack destination, not a stored tab.
    // `initialTab` is only the fallback while the back stack has no route that
    // maps to a tab.
    val selected =
        backStack?.destination?.route?.let(TabKey::fromRoute) ?: initialTab

    // Zero content insets mean innerPadding covers only the bottom bar, and system-bar insets are
    // left to the screens.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            // Hide the bar on full-screen pushed screens (only tab roots show
            // it): activity detail, creator forms (new/edit), the check-in
            // confirm, the scan flow and its review screen, discussion pages,
            // the profile sub-flows (edit, verify) and the join page.
            val backStackRoute = backStack?.destination?.route
            val fullscreenSubRoute =
                backStackRoute?.let { route ->
                    route.startsWith("activities/detail/") ||
                        route.startsWith("activities/new/") ||
                        route.startsWith("activities/edit/") ||
                        route.startsWith("activities/checkin/") ||
                        route.startsWith("activities/scan") ||
                        route.startsWith("activities/review/") ||
                        route.contains("/discussion") ||
                        route == "mine/edit" ||
                        route == "mine/verify" ||
                        route.startsWith("home/join")
                } ?: false
            if (bottomBarVisible && !fullscreenSubRoute) {
                // Select/reselect lambdas memoised on the navController so the
                // bar receives the same lambda instances across recompositions
                // instead of a fresh closure every cycle.
                val onSelectTab =
                    remember(navController) {
                        { tab: TabKey ->
                            navController.navigate(tab.route) {
                                // Pops everything above the graph's start destination before
                                // pushing the tab, so tabs never stack on each other; saveState
                                // keeps the left tab's own back stack for later.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // Avoids a second copy of the tab destination when it is already
                                // on top.
                                launchSingleTop = true
                                // Brings back the stack saved when this tab was last left, so
                                // returning to a tab lands on its last screen rather than its
                                // root.
                                restoreState = true
                            }
                        }
                    }
                // Reselecting a tab pops back to that tab's start route and keeps it. If that
                // route is not on the back stack, popBackStack returns false and nothing changes.
                val onReselectTab: (TabKey) -> Unit =
                    remember(navController) {
                        { tab: TabKey ->
                            navController.popBackStack(tab.startRoute, inclusive = false)
                        }
                    }
                GBottomBar(
                    selected = selected,
                    onSelect = onSelectTab,
                    onReselect = onReselectTab,
                )
            }
        },
        containerColor = GatherTheme.colors.canvas,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        GatherNavHost(
            navController = navController,
            startTab = initialTab,
            onOpenProbe = onOpenProbe,
            session = session,
            deepLink = deepLink,
            initialRoute = initialRoute,
            modifier = Modifier.padding(innerPadding),
        )
    }
}
