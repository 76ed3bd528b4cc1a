package dev.gather.android.features.identity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * RecoverScreen 的 GCard 内容：[Content] 渲染「绑定邮箱 / 验证码 + 发送按钮」一块。
 */
@Composable
private fun ColumnScope.Content(
    scope: CoroutineScope,
    session: AppSession,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    requestIdState: MutableState<String?>,
    devCodeState: MutableState<String?>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    recoveringState: MutableState<Boolean>,
) {
    var email by emailState
    var code by codeState
    var requestId by requestIdState
    var devCode by devCodeState
    var status by statusState
    var error by errorState
    var sending by sendingState
    // Read-only here: this block only checks recovering to lock its inputs and never sets or
    // clears it.
    val recovering by recoveringState

    GTextField(
        value = email,
        onValueChange = { email = it },
        label = "绑定邮箱",
        placeholder = "已验证的邮箱",
        enabled = !sending && !recovering,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        horizontalPadding = GatherDimens.s4,
        verticalPadding = GatherDimens.s3,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Digits are filtered before take(6), so pasted non-digits don't use up slots: "12a34567"
        // becomes "123456".
        GTextField(
            value = code,
            onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
            label = "验证码",
            placeholder = "6 位数字",
            enabled = !sending && !recovering,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            fillWidth = false,
        )
        Text(
            if (sending) "发送中…" else "发送",
            modifier = Modifier
                .clickable(enabled = email.isNotBlank() && !sending && !recovering) {
                    // Set before launch so the next recomposition disables the button and both
                    // fields, blocking a second send while one is in flight.
                    sending = true
                    // Clear the previous outcome so only this attempt's result shows.
                    error = null
                    status = null
                    scope.launch {
                        runCatching {
                            // The email is trimmed. Any thrown error becomes the error text, with
                            // RpcError's userMessage or a generic retry hint otherwise.
                            session.requestEmailCode(
                                email = email.trim(),
                                purpose = "EMAIL_CODE_PURPOSE_RECOVER",
                            )
                        }.onSuccess {
                            // Each successful send replaces requestId, and devCode is cleared so
                            // no earlier value outlives the new request.
                            requestId = it.requestId
                            devCode = null
                            status = "验证码已发送"
                        }.onFailure { error = "发送失败：${(it as? RpcError)?.userMessage ?: "请重试"}" }
                        // Reached after success and failure alike, re-enabling the inputs.
                        sending = false
                    }
                }
                .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s2),
            color = GatherTheme.colors.brandInk,
            style = GatherTheme.typography.sub,
        )
    }
}
