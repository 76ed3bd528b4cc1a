package dev.gather.android.features.activities

import androidx.compose.runtime.MutableState
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

/**
 * Runs the same reload, but any failure is swallowed. No error message is set, and the states keep
 * whatever reload had written before it failed.
 */
private suspend fun reloadActivityDetailQuietly(
    context: ServerContextDto,
    session: AppSession?,
    activityId: String,
    activity: MutableState<ActivityDto?>,
    enrollments: MutableState<List<EnrollmentDto>>,
    profiles: MutableState<Map<String, GlobalProfileDto>>,
) {
    runCatching {
        reload(
            context = context,
            session = session,
            activityId = activityId,
            activity = activity,
            enrollments = enrollments,
            profiles = profiles,
        )
    }
}
