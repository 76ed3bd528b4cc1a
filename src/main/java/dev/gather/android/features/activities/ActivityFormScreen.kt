/*
 * Form screen for creating or editing an activity on one server. The server context is looked up
 * from the session by serverId. In edit mode a LaunchedEffect loads the activity and fills the
 * field states, and the save button stays disabled until that load succeeds. Saving trims the
 * title, turns capacity into an Int (0 when empty) and calls createActivity or updateActivity on a
 * remembered coroutine scope, then passes the returned activity to onCreated or shows an error.
 */
package dev.gather.android.features.activities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTextArea
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.launch

/** 发起活动（activityId 为 null）或编辑已有活动；保存成功后把服务端返回的活动交给 onCreated。 */
@Composable
fun ActivityFormScreen(
    session: AppSession?,
    serverId: String,
    activityId: String?,
    onBack: () -> Unit,
    onCreated: (ActivityDto) -> Unit,
) {
    // This is null when there is no session or the server is not in the session's list; both
    // loading and the save button depend on it.
    val dto = session?.servers?.firstOrNull { it.serverId == serverId }
    var existing by remember { mutableStateOf<ActivityDto?>(null) }
    var title by remember { mutableStateOf("") }
    // startsAt 以秒存（与 ActivityDto 一致）；DateTimeField 用毫秒。默认明天此时。
    var startsAt by remember { mutableStateOf(System.currentTimeMillis() / 1000 + 24 * 3600) }
    // Capacity is held as text; an empty value means no limit and is sent as 0.
    var capacity by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // While busy is true, every field is disabled and the button shows loading.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // 编辑时先载入原活动，填好各字段。
    LaunchedEffect(serverId, activityId) {
        // In create mode, or without a session or server context, nothing is loaded and the fields
        // keep their defaults.
        if (activityId == null || dto == null || session == null) return@LaunchedEffect
        // If loading fails, the error shows the RpcError's user message or a generic text;
        // existing stays null, so the save button remains disabled when editing.
        runCatching { session.getActivity(activityId, dto) }
            .onSuccess { a ->
                existing = a
                title = a.title
                // A non-positive startsAt from the server leaves the default time of one day ahead
                // in place.
                if (a.startsAt > 0) startsAt = a.startsAt
                // A capacity of 0 is shown as an empty field, which is the same as no limit.
                capacity = if (a.capacity > 0) a.capacity.toString() else ""
                details = a.details
            }
            .onFailure { error = (it as? RpcError)?.userMessage ?: "活动加载失败" }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas)
            .testTag("gather.screen.activity.form"),
    ) {
        GTopAppBar(
            title = if (activityId == null) "发起活动" else "编辑活动",
            showBack = true,
            onBack = onBack,
        )
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GatherDimens.s3),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s5),
        ) {
            GCard(contentPadding = 0.dp) {
                GTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = "标题",
                    placeholder = "活动名称",
                    enabled = !busy,
                    horizontalPadding = GatherDimens.s4,
                    verticalPadding = GatherDimens.s3,
                )
                // The picker works in milliseconds, so the value is multiplied on the way in and
                // divided on the way out; for example, 1700000000 s is shown as 1700000000000 ms,
                // and a picked value is floored back to whole seconds.
                DateTimeField(value = startsAt * 1000, onValueChange = { startsAt = it / 1000 })
                // Each edit keeps only digit characters, so pasted text such as "12 people"
                // becomes "12".
                GTextField(
                    value = capacity,
                    onValueChange = { v -> capacity = v.filter(Char::isDigit) },
                    label = "人数上限",
                    placeholder = "不填为不限",
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    horizontalPadding = GatherDimens.s4,
                    verticalPadding = GatherDimens.s3,
                )
                GTextArea(
                    value = details,
                    onValueChange = { details = it },
                    label = "详情",
                    placeholder = "支持 Markdown",
                    enabled = !busy,
                    gHorizontalPadding = GatherDimens.s4,
                )
            }
            // This shows validation, load and save errors, and it is cleared when a save starts.
            error?.let {
                Text(it, style = GatherTheme.typography.sub, color = GatherTheme.colors.statusDanger)
            }
            // The button is enabled only when idle, with a known server, and, when editing, after
            // the activity has loaded; the title is checked on click.
            GButton(
                text = if (activityId == null) "发布" else "保存",
                onClick = {
                    val s = session ?: return@GButton
                    if (title.isBlank()) {
                        // The title check runs before busy is set, so a rejected save leaves the
                        // form editable.
                        error = "请填写标题"
                        return@GButton
                    }
                    busy = true
                    error = null
                    scope.launch {
                        // Any failure, including a missing loaded activity in edit mode, becomes
                        // the error text: the RpcError's user message first, then the exception
                        // message, then a generic fallback.
                        runCatching {
                            val cap = capacity.toIntOrNull() ?: 0
                            if (activityId == null) {
                                s.createActivity(dto, title.trim(), startsAt, cap, details)
                            } else {
                                s.updateActivity(dto, checkNotNull(existing) { "活动未载入" }, title.trim(), startsAt, cap, details)
                            }
                        }.onSuccess(onCreated).onFailure { e ->
                            error = (e as? RpcError)?.userMessage ?: e.message ?: "保存失败"
                        }
                        // busy is cleared after both success and failure; on success, onCreated
                        // has already run by this point.
                        busy = false
                    }
                },
                enabled = !busy && dto != null && (activityId == null || existing != null),
                loading = busy,
                fullWidth = true,
                modifier = Modifier.testTag("activity.form.save"),
            )
        }
    }
}
