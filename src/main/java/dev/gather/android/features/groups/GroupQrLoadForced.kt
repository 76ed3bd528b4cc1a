package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import dev.gather.android.session.CreatedInvite

/**
 * Same reordering with dto moved last, but passes true as the trailing argument, matching
 * groupQrAction0 and groupQrAction2.
 */
private suspend fun load(
  dto: ServerContextDto,
  session: AppSession,
  busy: MutableState<Boolean>,
  status: MutableState<String>,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  forbidden: MutableState<Boolean>,
  memberCount: MutableState<Int>,
  invite: MutableState<CreatedInvite?>,
) = load(session, busy, status, loading, error, forbidden, memberCount, invite, dto, true)
