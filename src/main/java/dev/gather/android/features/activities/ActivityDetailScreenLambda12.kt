package dev.gather.android.features.activities

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Defers activityDetailScreenAction12 with captured arguments until invoked. The invoke call
 * passes back whatever that call returns.
 */
private class ActivityDetailScreenLambda12(
    private val scope: CoroutineScope,
    private val session: AppSession?,
    private val activity: ActivityDto,
    private val context: ServerContextDto,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
) : Function0<Any?> {
    override fun invoke(): Any? = activityDetailScreenAction12(scope, session, activity, context, onChanged, onError)
}
