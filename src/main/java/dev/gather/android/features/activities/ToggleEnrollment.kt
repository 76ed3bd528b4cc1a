package dev.gather.android.features.activities

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

private suspend fun toggleEnrollment(
    myEnrollment: EnrollmentDto?,
    session: AppSession?,
    activityId: String,
    context: ServerContextDto,
    activity: MutableState<ActivityDto?>,
    enrollments: MutableState<List<EnrollmentDto>>,
    profiles: MutableState<Map<String, GlobalProfileDto>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
        // A null session skips both calls but still reloads. The reload runs only if enroll or
        // cancel returned without throwing.
        runCatching {
            if (myEnrollment != null) {
                session?.cancelEnrollment(activityId, context)
            } else {
                session?.enroll(activityId, context)
            }
            reload(context, session, activityId, activity, enrollments, profiles)
        }.onFailure { error.value = (it as? RpcError)?.userMessage ?: "操作失败" }
        // Cleared after either outcome, so a failed toggle does not leave the screen busy.
        busy.value = false
    }
