package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Click handler capturing the join screen's state
class ParseAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val previewLink: MutableState<dev.gather.android.model.InviteLinkDto?>,
  private val info: MutableState<dev.gather.android.model.ServerInfoDto?>,
  private val status: MutableState<String?>,
  private val session: AppSession,
  private val onJoined: () -> Unit,
  private val manualEntry: MutableState<Boolean>,
  private val serverId: MutableState<String?>,
  private val inviteId: MutableState<String?>,
  private val endpoint: MutableState<String?>,
  private val value: MutableState<String?>,
  private val membership: MutableState<MembershipDto?>,
  private val application: MutableState<JoinApplicationDto?>,
  private val applicationMessage: MutableState<String?>,
) : () -> Any? {
  /**
   * Holds the MutableState objects themselves, not their values, so each click passes onParse
   * whatever the screen state is at that moment.
   */
  override fun invoke(): Any? {
    // Returns onParse's result unchanged so the class matches the () -> Any? click type.
    return onParse(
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
