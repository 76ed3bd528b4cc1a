package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Click handler capturing the previewed link and server info
class RequestJoinAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val application: MutableState<JoinApplicationDto?>,
  private val previewLink: InviteLinkDto?,
  private val session: AppSession,
  private val info: ServerInfoDto?,
  private val onJoined: () -> Unit,
  private val membership: MutableState<MembershipDto?>,
) : () -> Any? {
  /**
   * previewLink and info are plain values fixed at construction. Later screen changes are only
   * seen by a newly built instance.
   */
  override fun invoke(): Any? {
    return onRequestJoin(
      scope,
      busy,
      error,
      application,
      previewLink,
      session,
      info,
      onJoined,
      membership
    )
  }
}
