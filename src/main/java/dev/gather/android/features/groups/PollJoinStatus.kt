package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.delay

// Polls the join status every 10 seconds while the application is pending
suspend fun pollJoinStatus(
  session: AppSession?,
  onJoined: () -> Unit,
  previewLink: MutableState<InviteLinkDto?>,
  info: MutableState<ServerInfoDto?>,
  application: MutableState<JoinApplicationDto?>,
  membership: MutableState<MembershipDto?>,
): Unit {
  // Without a previewed link, server info and a pending application, it returns at once and never
  // polls.
  val link = previewLink.value
  if (link == null) {
    return
  }
  val serverInfo = info.value
  if (serverInfo == null) {
    return
  }
  val currentApplication = application.value
  if (currentApplication == null || !currentApplication.isPending()) {
    return
  }

  // Ends only on active or rejected membership. Otherwise it runs until its coroutine is
  // cancelled.
  while (true) {
    // Waits first, so the first check comes 10 seconds after start.
    delay(10_000)
    // A thrown error or a null session gives null, which skips this round and retries.
    val response = runCatching {
      session?.joinStatus(link.serverId, link.endpoint)
    }.getOrNull()
    if (response != null) {
      membership.value = response.first
      application.value = response.second
      if (response.first?.isActive() == true) {
        session?.adoptJoinedServer(link.serverId, link.endpoint, serverInfo, response.first)
        onJoined()
        return
      }
      if (response.first?.isRejected() == true) {
        return
      }
    }
  }
}
