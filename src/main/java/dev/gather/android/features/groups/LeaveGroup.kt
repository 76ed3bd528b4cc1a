/*
 * Leaves a group through the session. Success calls onBack, and failure stores an RpcError's user
 * message or a fallback text. busy is cleared either way.
 */
package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

internal suspend fun leaveGroup(
    context: ServerContextDto?, session: AppSession?, onBack: () -> Unit,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // A null context or session skips the call but still counts as success.
    runCatching { if (context != null && session != null) session.leaveServer(context) }
        .onSuccess { onBack() }
        .onFailure { error.value = (it as? RpcError)?.userMessage ?: "退出失败" }
    busy.value = false
}
