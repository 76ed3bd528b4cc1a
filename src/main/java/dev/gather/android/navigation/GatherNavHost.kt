/*
 * Builds the app's navigation graph with one nested graph per tab (Home, Activities, Friends,
 * Mine), each opening on its tab's start route and passing the optional session, the controller
 * and the back-stack entry to every screen builder. Two launched effects can move away from the
 * start tab: one opens a given route, and the other turns a deep link into a join, scan or
 * check-in route. Deep-link handling tries the invite parser first, then the check-in QR parser,
 * the current time bucket and the session's activity lookup, in that order. Page transitions are
 * turned off in both directions.
 */
package dev.gather.android.navigation

import android.net.Uri
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.session.AppSession
import dev.gather.core.checkinBucket
import dev.gather.core.checkinParseQr

/**
 * When session is null every screen receives null, and a check-in deep link can never resolve, so
 * it always falls back to the scan route.
 */
@Composable
fun GatherNavHost(
    navController: NavHostController,
    startTab: TabKey,
    onOpenProbe: () -> Unit,
    session: AppSession? = null,
    deepLink: String? = null,
    /** 非空时启动后直接跳转到该 route。 */
    initialRoute: String? = null,
    modifier: Modifier = Modifier,
) {
    // initialRoute 变化时跳转一次。
    LaunchedEffect(initialRoute) {
        // Navigation pushes the route above the start destination, so going back returns to the
        // start tab; the route must match a destination declared below.
        if (!initialRoute.isNullOrBlank()) navController.navigate(initialRoute)
    }
    // Keyed on deepLink, so recomposition with the same link does not route it again.
    LaunchedEffect(deepLink) {
        // 先按邀请链接解析，其次按签到二维码解析；都不是则忽略。
        if (deepLink.isNullOrBlank()) return@LaunchedEffect
        // 邀请优先：完整链接编码后透传给加入页。
        if (InviteLinkDto.parse(deepLink) != null) {
            // Encoding keeps the link's own '?', '&' and '=' from being read as this route's query
            // separators; the join screen receives the whole link as "invite".
            navController.navigate("home/join?invite=${Uri.encode(deepLink)}")
            return@LaunchedEffect
        }
        // A string that is neither an invite nor a check-in QR payload leads nowhere.
        val payload = checkinParseQr(deepLink) ?: return@LaunchedEffect
        // Both sides are compared as Long, so the payload bucket and the computed bucket match
        // whatever integer types the two helpers return.
        val cur = checkinBucket(System.currentTimeMillis() / 1000).toLong()
        // A payload from an older or newer bucket is passed unchanged to the scan route in
        // check-in mode.
        if (payload.bucket.toLong() != cur) {
            // 时间桶不一致：交给扫码页处理。
            navController.navigate(
                "activities/scan?mode=checkin&payload=${Uri.encode(deepLink)}",
            )
            return@LaunchedEffect
        }
        // runCatching turns a failing lookup into null, so a missing session, a thrown exception
        // or an unknown activity all take the scan fallback.
        val resolved = session?.let { runCatching { it.resolveActivity(payload.activityId) }.getOrNull() }
        if (resolved == null) {
            navController.navigate(
                "activities/scan?mode=checkin&payload=${Uri.encode(deepLink)}",
            )
        } else {
            // Only the summary is used; its serverId and the payload's activityId fill the two
            // path segments.
            val (summary, _) = resolved
            // Fills every query argument of the check-in destination, with the code encoded and
            // autoSubmit passed as the string false.
            navController.navigate(
                "activities/checkin/${summary.serverId}/${payload.activityId}" +
                    "?code=${Uri.encode(payload.code)}" +
                    "&bucket=${payload.bucket}" +
                    "&autoSubmit=false",
            )
        }
    }
    // startDestination is the tab's graph route, so the nested graph then opens its own
    // startRoute.
    NavHost(
        navController = navController,
        startDestination = startTab.route,
        modifier = modifier,
        // 去除页面切换渐入渐出动画（瞬时切换）
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // --- Home ---
        navigation(startDestination = TabKey.Home.startRoute, route = TabKey.Home.route) {
            composable(TabKey.Home.startRoute) {
                homeStart(session, navController, it)
            }
            // Opened without a query, invite is the empty string.
            composable(
                "home/join?invite={invite}",
                arguments = listOf(navArgument("invite") { defaultValue = "" }),
            ) {
                joinInvite(session, navController, it)
            }
            composable("home/discover") {
                discover(session, navController, it)
            }
            // Both server and endpoint are optional and default to empty strings.
            composable(
                "home/join-server?server={server}&endpoint={endpoint}",
                arguments = listOf(
                    navArgument("server") { defaultValue = "" },
                    navArgument("endpoint") { defaultValue = "" },
                ),
            ) {
                joinServer(session, navController, it)
            }
            composable("home/group-qr/{serverId}") {
                groupQr(session, navController, it)
            }
            composable("home/group/{serverId}") {
                group(session, navController, it)
            }
        }

        // --- Activities ---
        navigation(startDestination = TabKey.Activities.startRoute, route = TabKey.Activities.route) {
            composable(TabKey.Activities.startRoute) {
                activitiesStart(session, navController, it)
            }
            composable("activities/detail/{serverId}/{activityId}") {
                activityDetail(session, navController, it)
            }
            composable("activities/new/{serverId}") {
                activityNew(session, navController, it)
            }
            composable("activities/edit/{serverId}/{activityId}") {
                activityEdit(session, navController, it)
            }
            composable("activities/discussion/{serverId}/{activityId}") {
                activityDiscussion(session, navController, it)
            }
            composable("activities/formal/{serverId}/{activityId}") {
                activityFormal(session, navController, it)
            }
            composable("activities/review/{serverId}/{activityId}") {
                activityReview(session, navController, it)
            }
            // serverId and activityId are required path segments; bucket defaults to "0" and
            // autoSubmit to "false" when the query omits them.
            composable(
                "activities/checkin/{serverId}/{activityId}?code={code}&bucket={bucket}&autoSubmit={autoSubmit}",
                arguments = listOf(
                    navArgument("code") { defaultValue = "" },
                    navArgument("bucket") { defaultValue = "0" },
                    navArgument("autoSubmit") { defaultValue = "false" },
                ),
            ) {
                activityCheckin(session, navController, it)
            }
            // mode defaults to "unified"; the deep-link fallbacks above pass mode=checkin with a
            // payload and leave the return fields empty.
            composable(
                "activities/scan?mode={mode}&payload={payload}&returnServer={returnServer}&returnActivity={returnActivity}",
                arguments = listOf(
                    navArgument("mode") { defaultValue = "unified" },
                    navArgument("payload") { defaultValue = "" },
                    navArgument("returnServer") { defaultValue = "" },
                    navArgument("returnActivity") { defaultValue = "" },
                ),
            ) {
                activityScan(session, navController, it)
            }
        }

        // --- Friends ---
        navigation(startDestination = TabKey.Friends.startRoute, route = TabKey.Friends.route) {
            // The Friends graph declares only its start route.
            composable(TabKey.Friends.startRoute) {
                friendsStart(session, navController, it)
            }
        }

        // --- Mine ---
        navigation(startDestination = TabKey.Mine.startRoute, route = TabKey.Mine.route) {
            composable(TabKey.Mine.startRoute) {
                // onOpenProbe goes to both mineStart and mineEdit, but mineEdit takes it after
                // navController rather than before.
                mineStart(session, onOpenProbe, navController, it)
            }
            composable("mine/my-qr") {
                mineQr(session, navController, it)
            }
            composable("mine/edit") {
                mineEdit(session, navController, onOpenProbe, it)
            }
            composable("mine/verify") {
                mineVerify(session, navController, it)
            }
        }
    }
}
