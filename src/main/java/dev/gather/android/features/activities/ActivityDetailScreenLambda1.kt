package dev.gather.android.features.activities

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the arguments so that activityDetailScreenAction1 runs only when invoked. The invoke call
 * returns that function's result unchanged.
 */
private class ActivityDetailScreenLambda1(
    private val action: Int,
    private val scope: CoroutineScope,
    private val session: AppSession?,
    private val context: ServerContextDto,
    private val activity: ActivityDto,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
) : Function0<Any?> {
    override fun invoke(): Any? = activityDetailScreenAction1(action, scope, session, context, activity, onChanged, onError)
}
