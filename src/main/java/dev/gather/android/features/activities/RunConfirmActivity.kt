package dev.gather.android.features.activities

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

private suspend fun runConfirmActivity(
    session: AppSession?,
    activity: ActivityDto,
    context: ServerContextDto,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
    // onChanged fires only after confirmActivity returns normally. A null session skips the call
    // yet still reports a change.
    runCatching {
        session?.confirmActivity(activity.activityId, context)
        onChanged()
    }.onFailure {
        onError(it.message ?: "确认成行失败")
    }
}
