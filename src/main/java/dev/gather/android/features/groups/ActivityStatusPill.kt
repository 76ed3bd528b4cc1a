/*
 * Shows an activity's state label in a status pill whose tone comes from the activity's tone()
 * extension.
 */
package dev.gather.android.features.groups

import androidx.compose.runtime.Composable
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.features.activities.tone
import dev.gather.android.model.ActivityDto

/** StatusPill for an activity chip. */
@Composable
fun ActivityStatusPill(activity: ActivityDto) {
    GStatusPill(activity.stateLabel, tone = activity.tone())
}
