/*
 * Runs the first-run identity flow as a small state machine in IdentityWelcomeScreen, where a
 * remembered step value picks which of four screens is composed. Each screen's callbacks either
 * change that step or call into AppSession. Creating an identity happens synchronously on the
 * click, and the returned mnemonic is stored so the backup screen can show it. Restore and email
 * recovery run as suspend calls on a composition-bound coroutine scope and report back through
 * callbacks or MutableState holders. Child screens get their state as MutableState parameters, so
 * a screen and its card share the same values, such as the request id that the send action writes
 * and the recover button reads.
 */
package dev.gather.android.features.identity

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.session.AppSession
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.networking.RpcError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * First-run identity onboarding.
 *
 * Step flow:
 * ```
 * Welcome ─┬─ "创建身份"          → generate Identity → Backup
 *          ├─ "助记词恢复"        → Restore (24-word import)
 *          └─ "邮箱找回"          → Recover
 * Backup ─ confirm ─→ markIdentityBackedUp()
 * ```
 */
@Composable
fun IdentityWelcomeScreen(session: AppSession) {
    // These use plain remember, not a saveable variant, so the step, the generated mnemonic and
    // the welcome error live only as long as this composition. The backup screen gets the mnemonic
    // only from this variable.
    var step by remember { mutableStateOf(IdentityStep.Welcome) }
    var mnemonic by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Exactly one branch is composed at a time, and leaving a branch disposes its remembered
    // state, so returning to Restore or Recover starts with empty fields.
    when (step) {
        IdentityStep.Welcome -> IdentityBrandBackdrop(
            modifier = Modifier.testTag("gather.screen.identity"),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = GatherDimens.s5),
            ) {
                // The two weighted spacers split the free height equally above and below the
                // header, which pushes the action column toward the bottom, just above the fixed
                // final spacer.
                Spacer(Modifier.weight(1f))
                IdentityBrandHeader()
                Spacer(Modifier.weight(1f))

                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Keyed on session, so the lambda is rebuilt only when the session instance
                    // changes. It captures the state delegates, so assignments inside it still
                    // reach the current state.
                    val onCreate: () -> Unit = remember(session) {
                        {
                            // createIdentity is called directly on the click, not in a coroutine.
                            // On success the mnemonic is stored before the step switch, so the
                            // Backup branch has it on its first composition, and the old error is
                            // cleared. On failure the text falls back to a generic retry message
                            // when the exception has no message.
                            runCatching { session.createIdentity() }
                                .onSuccess {
                                    mnemonic = it.mnemonic()
                                    step = IdentityStep.Backup
                                    error = null
                                }
                                .onFailure { e -> error = "创建失败：${e.message ?: "请重试"}" }
                        }
                    }
                    GButton(
                        title = "创建身份",
                        onClick = onCreate,
                        modifier = Modifier.testTag("gather.identity.create"),
                        isBlock = true,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GButton(
                            title = "助记词恢复",
                            onClick = remember { { step = IdentityStep.Restore } },
                            style = GButtonStyle.Text,
                            size = GButtonSize.Inline,
                            modifier = Modifier.testTag("gather.identity.restore"),
                            titleStyle = GatherTheme.typography.sub,
                        )
                        Text(
                            "·",
                            color = GatherTheme.colors.textTertiary,
                            style = GatherTheme.typography.sub,
                            modifier = Modifier.padding(horizontal = GatherDimens.s1),
                        )
                        GButton(
                            title = "邮箱找回",
                            onClick = remember { { step = IdentityStep.Recover } },
                            style = GButtonStyle.Text,
                            size = GButtonSize.Inline,
                            modifier = Modifier.testTag("gather.identity.recover"),
                            titleStyle = GatherTheme.typography.sub,
                        )
                    }
                    Text(
                        "无需手机号或邮箱，密钥只存在你的设备。",
                        color = GatherTheme.colors.textSecondary,
                        style = GatherTheme.typography.sub,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = GatherDimens.s1),
                    )
                    // Delegated properties do not smart-cast, which is why the null check is
                    // followed by !! on a second read.
                    if (error != null) {
                        Text(
                            error!!,
                            color = GatherTheme.colors.statusDanger,
                            style = GatherTheme.typography.mini,
                            modifier = Modifier.padding(top = GatherDimens.s3),
                        )
                    }
                }
                Spacer(Modifier.height(GatherDimens.s6))
            }
        }

        IdentityStep.Backup -> {
            // When the session has no identity, the uuid becomes an empty string, and that makes
            // the backup card hide its UUID line.
            val uuid = session.identity?.uuid().orEmpty()
            // Backing out calls discardUnbackedIdentity before returning to Welcome, while
            // confirming only marks the identity backed up. This branch never changes step after
            // confirmation.
            IdentityBackupScreen(
                mnemonic = mnemonic,
                uuid = uuid,
                onBack = remember(session) {
                    {
                        // Going back drops the identity that has not been backed up yet.
                        session.discardUnbackedIdentity()
                        step = IdentityStep.Welcome
                    }
                },
                onConfirmed = remember(session) { { session.markIdentityBackedUp() } },
            )
        }

        // The restore lambda launches on this screen's scope and returns at once. RestoreScreen
        // learns the outcome only through the result callback that restoreIdentity invokes.
        IdentityStep.Restore -> RestoreScreen(
            onBack = remember { { step = IdentityStep.Welcome } },
            onRestore = remember(coroutineScope, session) {
                { words, result ->
                    coroutineScope.launch {
                        restoreIdentity(session, words, result)
                    }
                    // The explicit Unit makes the lambda's value Unit instead of the Job returned
                    // by launch, which matches the onRestore function type.
                    Unit
                }
            },
        )

        // Recover receives the session itself because its card sends codes and recovers directly,
        // whereas Restore goes through a callback.
        IdentityStep.Recover -> RecoverScreen(
            session = session,
            onBack = remember { { step = IdentityStep.Welcome } },
        )
    }
}

/**
 * Shows the freshly generated mnemonic and asks the user to confirm the backup.
 */
@Composable
fun IdentityBackupScreen(
    mnemonic: String,
    uuid: String,
    onBack: () -> Unit,
    onConfirmed: () -> Unit,
) {
    // Remembered here and passed down, so the switch state survives recomposition of the card but
    // resets when the backup screen leaves composition.
    val confirmed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A safe cast: a context that is not an Activity yields null, and the secure-flag calls below
    // then do nothing.
    val activity = context as? Activity
    val colors = GatherTheme.colors

    // System back takes the same path as the Backup onBack, so a back gesture also discards the
    // identity that has not been backed up.
    BackHandler(onBack = onBack)

    // Block screenshots and the recents preview while the mnemonic is on screen.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the flag is set once when the screen enters composition and cleared by
        // onDispose when it leaves, for example when step goes back to Welcome.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Safe-drawing insets keep the header clear of system bars; the scroll keeps the card reachable on short screens.
    IdentityBrandBackdrop(
        modifier = Modifier.testTag("gather.screen.identity.backup"),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GatherDimens.s5),
        ) {
            Spacer(Modifier.height(GatherDimens.s9 + GatherDimens.s8 + GatherDimens.s2))
            IdentityBrandHeader()
            Spacer(Modifier.height(GatherDimens.s6 + GatherDimens.s8 + GatherDimens.s1))
            // The card receives the confirmed holder itself, not its value, so toggling the switch
            // inside the card writes straight to this screen's state.
            GCard {
                IdentityBackupCard(
                    colors = colors,
                    mnemonic = mnemonic,
                    uuid = uuid,
                    onConfirmed = onConfirmed,
                    confirmed = confirmed,
                )
            }
            Spacer(Modifier.height(GatherDimens.s6))
        }
    }
}

/**
 * Collects the mnemonic words and hands them, trimmed, to onRestore together with a reply
 * callback. The reply is the only thing that ends the in-progress state and sets the error text.
 */
@Composable
private fun RestoreScreen(
    onBack: () -> Unit,
    onRestore: (String, (String?) -> Unit) -> Unit,
) {
    // The words, progress flag and error are owned here; the card reads and writes only the first
    // two, through their holders.
    val words = remember { mutableStateOf("") }
    val restoring = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.identity.restore"),
        horizontalAlignment = Alignment.Start,
    ) {
        GTopAppBar(
            title = "助记词恢复",
            showDivider = true,
            largeTitle = false,
            actions = {
                Text(
                    "取消",
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s2),
                    color = GatherTheme.colors.textPrimary,
                    style = GatherTheme.typography.body,
                )
            },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GatherDimens.s3),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "输入 24 个助记词，恢复同一个身份。",
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.body,
                modifier = Modifier.padding(horizontal = GatherDimens.s1),
            )
            GCard(padding = 0.dp) {
                RestoreCard(words = words, restoring = restoring)
            }
            // Copied into a local so the smart cast to non-null works for the Text below.
            val err = error.value
            if (err != null) {
                Text(
                    err,
                    color = GatherTheme.colors.statusDanger,
                    style = GatherTheme.typography.sub,
                )
            }
            GButton(
                title = "恢复身份",
                onClick = remember(onRestore) {
                    {
                        // Order matters here: restoring turns true and the old error is cleared
                        // before onRestore runs, because the reply may arrive later from a
                        // coroutine and is the only place restoring is reset.
                        restoring.value = true
                        error.value = null
                        // Whitespace around the words is trimmed, while inner spacing passes
                        // unchanged. The reply gives null on success, so both outcomes end with
                        // restoring false and the error set to the reply's value.
                        onRestore(words.value.trim()) { errMsg ->
                            restoring.value = false
                            error.value = errMsg
                        }
                    }
                },
                isProcessing = restoring.value,
                isEnabled = !restoring.value,
                isBlock = true,
            )
        }
    }
}

/**
 * Email recovery is done in two stages: the card requests a code and stores the returned request
 * id, then the button below sends that id and the typed code to recoverIdentity.
 */
@Composable
private fun RecoverScreen(
    session: AppSession,
    onBack: () -> Unit,
) {
    // All recovery state lives here and is shared with RecoverCard by holder. challenge is the
    // request id the card writes after a code is sent.
    val account = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf("") }
    val devCode = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val recovering = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.identity.recover"),
        horizontalAlignment = Alignment.Start,
    ) {
        GTopAppBar(
            title = "邮箱找回",
            showDivider = true,
            largeTitle = false,
            actions = {
                Text(
                    "取消",
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s2),
                    color = GatherTheme.colors.textPrimary,
                    style = GatherTheme.typography.body,
                )
            },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GatherDimens.s3),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "找回会把新公钥重绑到原 userId，旧密钥立即失效。小组服务器按公钥记录成员关系，找回后需要重新加入原小组。",
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.sub,
            )
            GCard(padding = 0.dp) {
                RecoverCard(
                    scope = coroutineScope,
                    session = session,
                    emailState = account,
                    codeState = code,
                    requestIdState = challenge,
                    devCodeState = devCode,
                    statusState = successMessage,
                    errorState = errorMessage,
                    sendingState = sending,
                    recoveringState = recovering,
                )
            }
            // The hint block appears only after a send has produced a non-blank request id.
            if (challenge.value.isNotBlank()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(GatherDimens.s1),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shown only while devCode holds text; a successful send writes null to it.
                    devCode.value?.let { text ->
                        Text(
                            "dev 验证码：$text",
                            color = GatherTheme.colors.brandInk,
                            style = GatherTheme.typography.body.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                    Text(
                        "验证码 10 分钟内有效；新密钥已在本机生成，不会上传私钥。",
                        color = GatherTheme.colors.textTertiary,
                        style = GatherTheme.typography.mini,
                    )
                }
            }
            // Enabled only when there is a request id and a code and neither request is in flight.
            // For example, a blank code or a send still running keeps it disabled, so this button
            // never recovers with an empty challenge.
            GButton(
                title = "找回账号",
                onClick = remember(coroutineScope, session) {
                    {
                        // Flags are set and old messages cleared synchronously on the click, so
                        // the button disables before the coroutine starts. recoverIdentity resets
                        // recovering in its finally block.
                        recovering.value = true
                        errorMessage.value = null
                        successMessage.value = null
                        coroutineScope.launch {
                            recoverIdentity(
                                session = session,
                                challenge = challenge,
                                code = code,
                                successMessage = successMessage,
                                errorMessage = errorMessage,
                                recovering = recovering,
                            )
                        }
                        Unit
                    }
                },
                isProcessing = recovering.value,
                isEnabled = challenge.value.isNotBlank() && code.value.isNotBlank() && !recovering.value && !sending.value,
                isBlock = true,
            )
            // The send action and the recover action both clear these two holders before starting
            // and set at most one of them, so a finished attempt leaves only one message showing.
            successMessage.value?.let { message ->
                Text(
                    message,
                    color = GatherTheme.colors.statusSuccess,
                    style = GatherTheme.typography.sub,
                )
            }
            errorMessage.value?.let { message ->
                Text(
                    message,
                    color = GatherTheme.colors.statusDanger,
                    style = GatherTheme.typography.sub,
                )
            }
        }
    }
}

/**
 * Card body of the backup step: shows the mnemonic and keeps the continue button
 * disabled until the user confirms the words were written down.
 */
@Composable
private fun ColumnScope.IdentityBackupCard(
    colors: GatherColors,
    mnemonic: String,
    uuid: String,
    onConfirmed: () -> Unit,
    confirmed: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S3)) {
        Text(
            "备份你的身份密钥",
            color = colors.textPrimary,
            style = GatherTheme.typography.title,
        )
        Text(
            "抄写下面 24 个词。它是换机 / 重装后恢复身份的唯一凭证；私钥只存在本机安全区。",
            color = colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        // The mnemonic is shown as a single monospace block, exactly as createIdentity returned
        // it. The test tag lets UI tests read the words.
        Text(
            mnemonic,
            modifier = Modifier
                .fillMaxWidth()
                .clip(GatherTheme.shapes.sm)
                .background(colors.surfaceMuted)
                .padding(GatherDimens.S3)
                .testTag("gather.identity.mnemonic"),
            color = colors.textPrimary,
            style = GatherTheme.typography.body.copy(fontFamily = FontFamily.Monospace),
        )
        // Hidden when uuid is blank, which is what the Backup branch passes when the session has
        // no identity.
        if (uuid.isNotBlank()) {
            Text(
                "UUID：$uuid",
                color = colors.textTertiary,
                style = GatherTheme.typography.mini,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "我已安全抄写助记词",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = GatherTheme.typography.body,
            )
            // Writes straight into the holder owned by IdentityBackupScreen. Turning the switch
            // off again disables the continue button.
            Switch(
                checked = confirmed.value,
                onCheckedChange = { confirmed.value = it },
                modifier = Modifier.testTag("gather.identity.backedUp"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.brandOnPrimary,
                    checkedTrackColor = colors.brandPrimary,
                ),
            )
        }
        // The continue button is gated only by the switch state; nothing checks that the words
        // were actually written down.
        GButton(
            "我已备份，设置资料",
            onConfirmed,
            Modifier.testTag("gather.identity.backup.continue"),
            enabled = confirmed.value,
            fullWidth = true,
        )
    }
}

/**
 * RestoreScreen 的 GCard 内容：24 个助记词的输入框，恢复进行中时锁定。
 */
@Composable
private fun RestoreCard(
    words: MutableState<String>,
    restoring: MutableState<Boolean>,
) {
    // Disabled while restoring, so the words cannot change between the click and the result. The
    // field is multi-line with at least four lines to fit a long phrase.
    GTextField(
        value = words.value,
        onValueChange = { words.value = it },
        modifier = Modifier.testTag("gather.identity.restore.words"),
        label = "助记词",
        placeholder = "24 个英文单词，以空格分隔",
        enabled = !restoring.value,
        singleLine = false,
        minLines = 4,
        horizontalPadding = GatherDimens.s4,
        verticalPadding = GatherDimens.s3,
    )
}

/**
 * RecoverScreen 的 GCard 内容：[RecoverCard] 渲染「绑定邮箱 / 验证码 + 发送按钮」一块。
 */
@Composable
private fun ColumnScope.RecoverCard(
    scope: CoroutineScope,
    session: AppSession,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    requestIdState: MutableState<String>,
    devCodeState: MutableState<String?>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    recoveringState: MutableState<Boolean>,
) {
    // Property delegation over the passed holders, so each assignment below writes into
    // RecoverScreen's state. recovering is a val because this card only reads it.
    var email by emailState
    var code by codeState
    var requestId by requestIdState
    var devCode by devCodeState
    var status by statusState
    var error by errorState
    var sending by sendingState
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
        // The text is clickable only with a non-blank email and no request running, which blocks a
        // second send while one is pending.
        Text(
            if (sending) "发送中…" else "发送",
            modifier = Modifier
                .clickable(enabled = email.isNotBlank() && !sending && !recovering) {
                    // sending turns true before the launch, so both fields and the recover button
                    // lock at once. The flag is reset after either outcome at the end of the
                    // coroutine.
                    sending = true
                    error = null
                    status = null
                    scope.launch {
                        runCatching {
                            // The email is trimmed before the request, and the request always
                            // carries the same fixed purpose constant.
                            session.requestEmailCode(
                                email = email.trim(),
                                purpose = "EMAIL_CODE_PURPOSE_RECOVER",
                            )
                        }.onSuccess {
                            // The returned request id goes into the shared challenge holder. That
                            // reveals the hint block, and once a code is typed it enables the
                            // recover button.
                            requestId = it.requestId
                            devCode = null
                            status = "验证码已发送"
                        }.onFailure { error = "发送失败：${(it as? RpcError)?.userMessage ?: "请重试"}" }
                        // Runs after both branches. Only an RpcError failure shows its
                        // userMessage; any other exception shows the generic retry text.
                        sending = false
                    }
                }
                .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s2),
            color = GatherTheme.colors.brandInk,
            style = GatherTheme.typography.sub,
        )
    }
}

/**
 * Bridges the suspend restore call to RestoreScreen's callback, passing null on success and a
 * message on failure. CancellationException is rethrown before the general catch, so a cancelled
 * launch calls no callback and the coroutine still ends as cancelled.
 */
private suspend fun restoreIdentity(
    session: AppSession,
    words: String,
    result: (String?) -> Unit,
) {
    try {
        session.restoreIdentity(words)
        result(null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Uses the exception's own message and falls back to a fixed restore-failed text when it
        // has none.
        result(e.message ?: "助记词恢复失败")
    }
}

/**
 * 用邮箱验证码找回：成功后 session 换上新密钥并进入 Tabs；失败显示错误。
 */
private suspend fun recoverIdentity(
    session: AppSession,
    challenge: MutableState<String>,
    code: MutableState<String>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    recovering: MutableState<Boolean>,
) {
    // Reads the holders at call time, so the challenge and code are the values current when the
    // coroutine runs, not when the button was composed.
    try {
        session.recoverIdentity(challenge.value, code.value)
        successMessage.value = "账号已找回"
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen is not shown as a failed recovery.
        throw e
    } catch (e: Exception) {
        // As with the send action, only an RpcError contributes its userMessage. The finally block
        // below clears recovering after success, failure and cancellation alike.
        errorMessage.value = "找回失败：${(e as? RpcError)?.userMessage ?: "请重试"}"
    } finally {
        recovering.value = false
    }
}
