package dev.gather.android.features.activities

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

private suspend fun runUpdateActivityState(
    session: AppSession?,
    context: ServerContextDto,
    activity: ActivityDto,
    state: String,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
    // onChanged fires only if the update returns normally. A null session skips the update but
    // still reports a change.
    runCatching {
        session?.updateActivityState(context, activity, state)
        onChanged()
    }.onFailure {
        onError(it.message ?: "状态更新失败")
    }
}
