/*
 * Composable screen that verifies the profile email in two steps. The first button asks the
 * session to send a code and keeps the returned request id. Once that id is non-blank, a code
 * field and a confirm button appear, and confirming passes the id and the typed code to the
 * session. A success on that step calls onBack. One shared busy flag disables input during either
 * call, and any failure sets an error text shown below the buttons.
 */
package dev.gather.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

import kotlinx.coroutines.launch

@Composable
fun VerifyEmailScreen(session: AppSession?, onBack: () -> Unit) {
    // Empty when the session or its profile is null, which keeps the send button disabled and
    // shows the prompt text instead.
    val email = session?.profile?.email.orEmpty()
    // An empty value means no code has been sent yet; once it is non-blank, the send button stays
    // disabled and the code step is shown.
    var requestId by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var devCode by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so leaving the screen cancels any call still running.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(GatherTheme.colors.canvas).testTag("gather.screen.verify-email")) {
        GTopAppBar("验证邮箱", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GatherDimens.s4),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            Text(email.ifBlank { "请先在编辑资料中填写邮箱" }, style = GatherTheme.typography.body, color = GatherTheme.colors.textPrimary)
            GButton(
                "发送验证码",
                enabled = email.isNotBlank() && !busy && requestId.isBlank(),
                loading = busy,
                fullWidth = true,
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // With a null session this block succeeds with null, so requestId stays
                        // empty, busy is cleared, no error is set, and the send button becomes
                        // usable again.
                        runCatching { session?.requestEmailCode(email, "EMAIL_CODE_PURPOSE_UPDATE") }
                            .onSuccess {
                                requestId = it?.requestId.orEmpty()
                                // Showing the dev code is switched off
                                devCode = it?.devCode?.takeIf { false }
                            }
                            .onFailure { error = (it as? RpcError)?.userMessage ?: "发送失败" }
                        // Placed after the success and failure handlers, so busy is cleared
                        // whichever of them ran.
                        busy = false
                    }
                },
            )
            // Keyed only on requestId, so the code step stays visible after a failed confirm and
            // the user can retry with the same request.
            if (requestId.isNotBlank()) {
                GTextField(code, { code = it }, label = "验证码", enabled = !busy)
                if (devCode != null) {
                    Text("devCode: $devCode", style = GatherTheme.typography.mini, color = GatherTheme.colors.textTertiary)
                }
                GButton("确认验证", enabled = code.isNotBlank() && !busy, loading = busy, fullWidth = true, onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // On success onBack is called, and busy is still reset afterwards.
                        runCatching { session?.verifyEmail(requestId, code) }
                            .onSuccess { onBack() }
                            .onFailure { error = (it as? RpcError)?.userMessage ?: "验证失败" }
                        busy = false
                    }
                })
            }
            // The text is the RpcError user message when there is one, otherwise a fixed fallback;
            // it is cleared at the start of each call.
            error?.let { Text(it, style = GatherTheme.typography.mini, color = GatherTheme.colors.statusDanger) }
            GButton("返回", style = GButtonStyle.Text, onClick = onBack)
        }
    }
}
