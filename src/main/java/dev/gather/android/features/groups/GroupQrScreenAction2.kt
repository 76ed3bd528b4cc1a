package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import dev.gather.android.session.CreatedInvite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This makes the same call as groupQrAction0, including the trailing true, so both actions trigger
 * an identical load.
 */
private fun groupQrAction2(scope: CoroutineScope, dto: ServerContextDto, session: AppSession, busy: MutableState<Boolean>, status: MutableState<String>, loading: MutableState<Boolean>, error: MutableState<String>, forbidden: MutableState<Boolean>, memberCount: MutableState<Int>, invite: MutableState<CreatedInvite?>): () -> Unit = { scope.launch { load(session, busy, status, loading, error, forbidden, memberCount, invite, dto, true) } }
