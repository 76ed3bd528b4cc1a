package dev.gather.android.features.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.JoinApplicationDto

/**
 * Implements a composable ColumnScope lambda so an instance can be passed as slot content. The
 * receiver is unused because the content lays out its own Column.
 */
internal class ApplicationStatusContent(
    private val colors: GatherColors,
    private val application: MutableState<JoinApplicationDto?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S2)) {
            // The pill always reads pending, whatever the application holds.
            GStatusPill(label = "待审批", tone = GStatusTone.Warn)
            Text("申请已提交，等待持有者 / 组织者审批。", color = colors.textPrimary, style = GatherTheme.typography.sub)
            // The message line appears only when the application exists and its message is not
            // blank. Reading the state here makes this recompose when the application changes.
            application.value?.message?.takeIf { message -> message.isNotBlank() }?.let { message ->
                Text("留言：$message", color = colors.textSecondary, style = GatherTheme.typography.sub)
            }
            Text("App 回到前台会自动检查审批结果，通过后会直接加入小组。", color = colors.textTertiary, style = GatherTheme.typography.mini)
        }
    }
}
