package dev.gather.android.features.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.R
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

/** 读取活动后再展示回顾空间。 */
@Composable
fun ReviewRouteScreen(
  session: AppSession,
  serverId: String,
  activityId: String,
  onBack: () -> Unit,
) {
  val server = session.servers.firstOrNull { it.serverId == serverId }
  // Keying on both ids resets this state to null when either changes, so a previous activity or
  // error is never shown for the new ids.
  var activity by remember(serverId, activityId) { mutableStateOf<ActivityDto?>(null) }
  var error by remember(serverId, activityId) { mutableStateOf<String?>(null) }

  // The effect reruns only when the ids change; a change to the server list alone does not start a
  // new load.
  LaunchedEffect(serverId, activityId) {
    if (server == null) {
      error = "小组不存在或已退出"
      return@LaunchedEffect
    }
    // RpcError carries a message meant for the user; any other failure falls back to a generic
    // text.
    runCatching { session.getActivity(activityId = activityId, server = server) }
      .onSuccess { activity = it }
      .onFailure { error = (it as? RpcError)?.userMessage ?: "活动加载失败" }
  }

  // A local copy lets the delegated state be smart-cast to non-null below.
  val loadedActivity = activity
  if (server == null || loadedActivity == null) {
    Column(
      modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      GTopAppBar(title = "回顾空间", showBack = true, onBack = onBack)
      // Until the effect has set an error, a missing server or activity shows the loading text.
      if (error != null) {
        GEmptyState(
          iconRes = R.drawable.ic_empty_not_found,
          title = "回顾空间加载失败",
          subtitle = error,
          modifier = Modifier.padding(top = GatherDimens.s8),
        )
      } else {
        Text(
          text = "加载中…",
          color = GatherTheme.colors.textSecondary,
          style = GatherTheme.typography.body,
          modifier = Modifier.padding(GatherDimens.s6),
        )
      }
    }
    return
  }

  // State 7 marks a cancelled activity, which has no review space.
  if (loadedActivity.stateNumber == 7) {
    Column(
      modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      GTopAppBar(title = "回顾空间", showBack = true, onBack = onBack)
      GEmptyState(
        iconRes = R.drawable.ic_empty_not_found,
        title = "活动已取消",
        subtitle = "取消的活动没有回顾空间。",
        modifier = Modifier.padding(top = GatherDimens.s8),
      )
    }
    return
  }

  // Only reached with a non-null server and a loaded activity that is not cancelled.
  ReviewScreen(session = session, server = server, activity = loadedActivity, onBack = onBack)
}
