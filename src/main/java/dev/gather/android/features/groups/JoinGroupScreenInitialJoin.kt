package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Parses the initial link once if one was given and nothing is previewed yet
fun joinGroupScreenInitialJoin(
  initialText: String,
  initialServerId: String,
  previewLink: MutableState<InviteLinkDto?>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  info: MutableState<ServerInfoDto?>,
  status: MutableState<String?>,
  session: AppSession?,
  onJoined: () -> Unit,
  manualEntry: MutableState<Boolean>,
  serverId: MutableState<String?>,
  inviteId: MutableState<String?>,
  endpoint: MutableState<String?>,
  value: MutableState<String?>,
  membership: MutableState<MembershipDto?>,
  application: MutableState<JoinApplicationDto?>,
  applicationMessage: MutableState<String?>,
) {
  // A value of only whitespace counts as absent. Either field alone is enough to start parsing.
  if (initialText.isNotBlank() || initialServerId.isNotBlank()) {
    val currentValue = previewLink.value
    // Re-running this only parses while nothing is previewed. Once previewLink holds a value,
    // further calls do nothing. Session may be null here and is passed through as is.
    if (currentValue == null) {
      parse(
        scope,
        busy,
        error,
        previewLink,
        info,
        status,
        session,
        onJoined,
        manualEntry,
        serverId,
        inviteId,
        endpoint,
        value,
        membership,
        application,
        applicationMessage
      )
    }
  }
}
