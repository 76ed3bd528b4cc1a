package dev.gather.android.features.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import dev.gather.android.R
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * Hosts the login or check-in scan flow and swaps one stage in by `phase`. The default
 * `cameraPreview` ignores its flags and both callbacks and only applies the modifier, so with it
 * no code ever reaches `onCodeScanned` or `onScanError` from the preview; a scan can still start
 * through `onScanRequested`.
 */
@Composable
fun ScanScreen(
    modifier: Modifier = Modifier,
    mode: ScanMode,
    session: AppSession,
    cameraPreview: @Composable (
        inputEnabled: Boolean,
        active: Boolean,
        onCodeScanned: (String) -> Unit,
        onScanError: (String?) -> Unit,
        modifier: Modifier,
    ) -> Unit = { _, _, _, _, rootModifier ->
        ScannerCameraPreview(modifier = rootModifier)
    },
    onBackToIdentity: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Every value below survives recreation through `rememberSaveable`, so each stored type,
    // including `ScanPhase` and `AdminLoginDto`, must be storable in a Bundle or saving the state
    // fails.
    val phase = rememberSaveable { mutableStateOf<ScanPhase>(ScanPhase.Scanning) }
    val message = rememberSaveable { mutableStateOf("") }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val busy = rememberSaveable { mutableStateOf(false) }
    val userBusy = rememberSaveable { mutableStateOf(false) }
    val adminBusy = rememberSaveable { mutableStateOf(false) }
    val selectedUser = rememberSaveable { mutableStateOf<ScanPhase.User?>(null) }
    val selectedAdmin = rememberSaveable { mutableStateOf<AdminLoginDto?>(null) }
    val pendingCode = rememberSaveable { mutableStateOf<String?>(null) }
    val cameraGranted = rememberSaveable { mutableStateOf(false) }
    val userError = rememberSaveable { mutableStateOf<String?>(null) }
    val adminError = rememberSaveable { mutableStateOf<String?>(null) }
    val loadingState = rememberSaveable { mutableStateOf<String?>(null) }

    // A new key object is made only when `mode` or the grant flag changes, so the preview gets the
    // same key across all other recompositions.
    val cameraSessionKey = remember(mode, cameraGranted.value) { Pair(mode, cameraGranted.value) }

    // A grant clears every message and error so scanning restarts from a blank state; a denial
    // switches to the denied stage.
    val cameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraGranted.value = granted
            if (!granted) {
                phase.value = ScanPhase.PermissionDenied
                loadingState.value = "CAMERA"
            } else {
                phase.value = ScanPhase.Scanning
                error.value = null
                userError.value = null
                adminError.value = null
                message.value = ""
            }
        }

    // The observer reads `phase.value` when the event fires, so it always sees the current phase.
    // It is registered again only when the lifecycle owner or context changes.
    DisposableEffect(lifecycleOwner, context, phase) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val granted =
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                cameraGranted.value = granted
                // A revoked permission only replaces the scanning or denied stage. An admin, user
                // or result stage already on screen stays where it is.
                if (!granted && (phase.value == ScanPhase.Scanning || phase.value == ScanPhase.PermissionDenied)) {
                    phase.value = ScanPhase.PermissionDenied
                } else if (granted && phase.value == ScanPhase.PermissionDenied) {
                    phase.value = ScanPhase.Scanning
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // This is checked again on every recomposition. `restartScan` uses the value from the
    // composition that created it.
    val hasCameraPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // Scanning is set first and then overridden. If the system has no grant, the denied stage is
    // shown instead of asking again. If the system grants it but the saved flag is still false,
    // the launcher runs so its callback brings the flag and messages back in line.
    fun restartScan() {
        phase.value = ScanPhase.Scanning
        message.value = ""
        error.value = null
        if (!hasCameraPermission) {
            phase.value = ScanPhase.PermissionDenied
        } else if (!cameraGranted.value) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Runs in the composition scope, so any processing still under way is cancelled when this
    // screen leaves composition.
    fun onCodeScanned(code: String) {
        scope.launch {
            processScannedCode(
                code = code,
                mode = mode,
                session = session,
                phase = phase,
                message = message,
                error = error,
                busy = busy,
                userBusy = userBusy,
                adminBusy = adminBusy,
                selectedUser = selectedUser,
                selectedAdmin = selectedAdmin,
            )
        }
    }

    // The busy flag is set and the old error cleared before the coroutine starts, so the stage
    // gets `busy` on the very next recomposition. After that, only `submitAdminLogin` receives
    // these flags.
    fun onAdminLogin(payload: AdminLoginDto) {
        adminBusy.value = true
        adminError.value = null
        scope.launch {
            submitAdminLogin(
                session = session,
                payload = payload,
                phase = phase,
                adminError = adminError,
                adminBusy = adminBusy,
            )
        }
    }

    // The same ordering as the admin login applies: the flags change first, then `submitUser` owns
    // them.
    fun onUserSelected(user: ScanPhase.User) {
        userBusy.value = true
        userError.value = null
        scope.launch {
            submitUser(
                session = session,
                user = user,
                phase = phase,
                message = message,
                userError = userError,
                userBusy = userBusy,
            )
        }
    }

    // Unlike a code from the preview, this path also passes `pendingCode` into `runScan`.
    fun onScanRequested() {
        keyboardController?.hide()
        scope.launch {
            runScan(
                phase = phase,
                mode = mode,
                session = session,
                message = message,
                error = error,
                busy = busy,
                userBusy = userBusy,
                adminBusy = adminBusy,
                selectedUser = selectedUser,
                selectedAdmin = selectedAdmin,
                pendingCode = pendingCode,
            )
        }
    }

    GatherThemeShell {
        ScannerReadabilityScope {
            val colors = GatherTheme.colors

            Column(
                modifier =
                    modifier
                        .fillMaxSize()
                        .background(colors.background),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    ScannerTopBar(
                        title = if (mode == ScanMode.LOGIN) "入场登录" else "确认签到",
                        trailing = if (mode == ScanMode.CHECKIN) session.eventTicketType?.name else null,
                        onBack = onBackToIdentity,
                    )
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = GatherDimens.s5),
                        verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
                    ) {
                        // The session error shows as a banner above whichever stage is active.
                        session.error?.let { text ->
                            Box(
                                modifier = Modifier.padding(horizontal = GatherDimens.s5),
                            ) {
                                ProductBanner(
                                    text = text,
                                    tone = BannerTone.DANGER,
                                )
                            }
                        }
                        // For the admin and user stages, that stage's own error takes priority
                        // over the session error, which takes priority over the scan error.
                        when (val current = phase.value) {
                            is ScanPhase.Scanning ->
                                ScanningStage(
                                    cameraGranted = cameraGranted.value,
                                    cameraSessionKey = cameraSessionKey,
                                    busy = busy.value,
                                    message = message.value,
                                    error = error.value,
                                    cameraPreview = cameraPreview,
                                    onCodeScanned = ::onCodeScanned,
                                    onScanRequested = ::onScanRequested,
                                    onPermission = { cameraPermission.launch(Manifest.permission.CAMERA) },
                                )
                            is ScanPhase.PermissionDenied ->
                                PermissionDenied(
                                    onOpenSettings = {
                                        context.startActivity(
                                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                                // A `package:` URI opens this app's own details
                                                // page.
                                                data = Uri.fromParts("package", context.packageName, null)
                                                // `context` need not be an Activity, and starting an
                                                // activity from a non-Activity context requires
                                                // `NEW_TASK`.
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            },
                                        )
                                    },
                                    onLater = { /* stay */ },
                                )
                            is ScanPhase.Admin ->
                                AdminLoginStage(
                                    admin = current.selected ?: AdminLoginDto(),
                                    busy = adminBusy.value || session.busy || session.adminLoginBusy,
                                    error = adminError.value ?: session.error ?: error.value,
                                    onLogin = ::onAdminLogin,
                                    onBack = { restartScan() },
                                    onScanAgain = { restartScan() },
                                )
                            is ScanPhase.User ->
                                UserConfirmStage(
                                    user = current.selected ?: ScanPhase.User(0L, null, ""),
                                    busy = userBusy.value || session.busy,
                                    error = userError.value ?: session.error ?: error.value,
                                    onConfirmed = ::onUserSelected,
                                    onBack = { restartScan() },
                                )
                            is ScanPhase.Result ->
                                ResultStage(
                                    state = current.state,
                                    mode = mode,
                                    title = current.title,
                                    message = current.message,
                                    busy = busy.value || session.busy || session.adminLoginBusy || session.eventBusy,
                                    actionError = session.error ?: error.value ?: message.value,
                                    onScanAgain = { restartScan() },
                                    onBoundAdmin = { password ->
                                        scope.launch {
                                            bindAdmin(
                                                session = session,
                                                password = password,
                                                phase = phase,
                                                message = message,
                                                error = error,
                                            )
                                        }
                                    },
                                    onBoundUser = {
                                        scope.launch {
                                            // The old session error is cleared before check-in
                                            // starts, so the banner only shows errors from this
                                            // attempt.
                                            session.clearError()
                                            session.startEventCheckin()
                                        }
                                    },
                                    onBackToIdentity = onBackToIdentity,
                                )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a top bar on the scanner colours: a back button at the start, a centred title and an
 * optional trailing label at the end.
 */
@Composable
private fun ScannerTopBar(
    title: String,
    trailing: String?,
    onBack: () -> Unit,
) {
    val colors = GatherTheme.colors

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.scannerNav),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This takes the status bar's height, so the bar colour reaches under the status bar while
        // the row below it starts beneath it.
        Spacer(
            modifier =
                Modifier.windowInsetsTopHeight(
                    WindowInsets.statusBars,
                ),
        )
        // Centre alignment keeps the title centred across the full width; the back button and
        // trailing label are pinned to the edges on their own.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(GatherDimens.navbar)
                    .padding(horizontal = GatherDimens.s2),
            contentAlignment = Alignment.Center,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
            ) {
                GIcon(
                    R.drawable.ic_content_chevron_left,
                    "返回",
                    tint = colors.scannerHint,
                )
            }
            Text(
                text = title,
                color = colors.scannerHint,
                style = GatherTheme.typography.title,
            )
            if (trailing != null) {
                // The trailing label is drawn at 80% alpha and inset a little further from the end
                // edge.
                Text(
                    text = trailing,
                    color = colors.scannerHint.copy(alpha = 0.8f),
                    style = GatherTheme.typography.mini,
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = GatherDimens.s3),
                )
            }
        }
        // A hairline-thin strip in the line colour separates the bar from the content.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(GatherDimens.hairline)
                    .background(colors.scannerLine),
        )
    }
}
