package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import dev.gather.android.session.CreatedInvite

/**
 * The same delegation as the initial wrapper: dto goes last and the trailing argument stays at its
 * default.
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
) = load(session, busy, status, loading, error, forbidden, memberCount, invite, dto)
