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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.platform.camera.CameraPreview
import dev.gather.android.session.AppSession
import kotlinx.coroutines.launch

@Composable
fun ScanScreen(
    session: AppSession,
    mode: ScanMode,
    onBack: () -> Unit,
    onCheckin: (ServerContextDto, ActivityDto, String, ULong) -> Unit,
    onJoin: (String) -> Unit,
    initialPayload: String? = null,
    initialError: String? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val colors = GatherTheme.colors
    val scope = rememberCoroutineScope()

    // Single source for what the screen shows; camera activity, frame, hint and cards are all
    // derived from it.
    val phase = remember { mutableStateOf<ScanPhase>(ScanPhase.Scanning) }
    val manualText = remember { mutableStateOf("") }
    val processing = remember { mutableStateOf(false) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val friendBusy = remember { mutableStateOf(false) }
    val friendError = remember { mutableStateOf<String?>(null) }
    val friendSent = remember { mutableStateOf(false) }
    val adminBusy = remember { mutableStateOf(false) }
    val adminConfirmed = remember { mutableStateOf(false) }
    val adminError = remember { mutableStateOf<String?>(null) }
    // Re-evaluated only when the context changes.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Read once at first composition; later changes arrive through the launcher result and the
    // ON_RESUME check.
    val permissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionState.value = granted
        // A grant leaves the phase alone, because the preview appears as soon as permissionState
        // turns true.
        if (!granted) {
            phase.value = ScanPhase.PermissionDenied
        }
    }
    val keyboard = LocalSoftwareKeyboardController.current

    // A passed-in error or payload is handled first; the camera is only requested while still scanning.
    LaunchedEffect(Unit) {
        // A passed-in error takes precedence over a payload, and in that case the camera is never
        // requested.
        if (initialError != null) {
            phase.value = ScanPhase.Invalid(initialError)
            return@LaunchedEffect
        }
        // A blank payload counts as absent and falls through to the camera request.
        if (!initialPayload.isNullOrBlank()) {
            handlePayload(
                mode,
                session,
                processing,
                phase,
                adminBusy,
                adminConfirmed,
                adminError,
                friendBusy,
                friendError,
                friendSent,
                initialPayload,
            )
            // Continue to the camera only when the payload left the phase at Scanning; any result
            // or error card keeps the permission prompt from appearing over it.
            if (phase.value != ScanPhase.Scanning) return@LaunchedEffect
        }
        if (!hasCamera) {
            // A device without a camera reuses the denied phase, so the manual-entry hint and the
            // settings card appear instead of a preview.
            phase.value = ScanPhase.PermissionDenied
        } else if (!permissionState.value) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Re-check the camera permission when returning to the screen, e.g. from the app settings.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                permissionState.value = granted
                // Only a denial is cleared here, so a result card already on screen is never
                // replaced by a permission grant. Revoking the permission in settings hides the
                // preview on resume without changing the phase.
                if (granted && phase.value is ScanPhase.PermissionDenied) {
                    phase.value = ScanPhase.Scanning
                }
            }
        }
        // The observer is added again whenever lifecycleOwner changes and removed on dispose, so
        // an old owner is never left holding it.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The preview stays composed whenever the camera is usable, but is marked inactive while any
    // card or denial is showing.
    val showCamera = phase.value == ScanPhase.Scanning && permissionState.value && hasCamera
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scannerBg)
            .imePadding()
            .testTag("gather.screen.scan"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The secondary title is only shown in check-in mode.
        ScannerTopBar("扫一扫", if (mode == ScanMode.Checkin) "签到" else null, onBack)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without a camera or permission nothing is drawn under the dimming layer except the
            // screen background.
            if (hasCamera && permissionState.value) {
                CameraPreview(
                    isActive = showCamera,
                    onBarcode = { raw ->
                        scope.launch {
                            // Runs in the composition's scope, so pending handling is cancelled
                            // when the screen leaves composition.
                            handlePayload(
                                mode,
                                session,
                                processing,
                                phase,
                                adminBusy,
                                adminConfirmed,
                                adminError,
                                friendBusy,
                                friendError,
                                friendSent,
                                raw,
                            )
                        }
                    },
                    onError = { cameraError.value = it },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Dimming layer over the preview at half the scanner background's alpha; the frame and
            // cards are drawn above it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.scannerBg.copy(alpha = 0.5f)),
            )

            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Spacer(modifier = Modifier.weight(1f))
                // The frame and hint belong to the states without a result; ScanFrame receives
                // showCamera so it can tell a live preview from a denied one.
                if (phase.value is ScanPhase.Scanning || phase.value is ScanPhase.PermissionDenied) {
                    ScanFrame(showCamera)
                    Spacer(modifier = Modifier.height(GatherDimens.s5))
                    val hint = if (phase.value is ScanPhase.PermissionDenied) {
                        "也可以手动输入二维码内容"
                    } else {
                        "对准活动签到码、小组二维码或对方的个人二维码"
                    }
                    Text(
                        text = hint,
                        modifier = Modifier.padding(horizontal = GatherDimens.s6),
                        color = colors.scannerHint,
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.sub,
                    )
                }
                // Camera errors are only shown while scanning and stay hidden behind result cards.
                if (cameraError.value != null && phase.value is ScanPhase.Scanning) {
                    Text(
                        text = cameraError.value.orEmpty(),
                        modifier = Modifier.padding(horizontal = GatherDimens.s6),
                        color = colors.scannerHint.copy(alpha = 0.8f),
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.mini,
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                if (
                    phase.value is ScanPhase.Checkin ||
                    phase.value is ScanPhase.Join ||
                    phase.value is ScanPhase.User ||
                    phase.value is ScanPhase.Invalid
                ) {
                    Text(
                        text = "已识别，请确认",
                        modifier = Modifier.padding(bottom = GatherDimens.s2),
                        color = colors.scannerHint,
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.sub,
                    )
                }

                // Covers every result phase. PermissionDenied gets its own card below, with admin
                // state forced off and only the settings and retry actions wired.
                if (phase.value !is ScanPhase.Scanning && phase.value !is ScanPhase.PermissionDenied) {
                    ScannerResultCard(
                        phase = phase.value,
                        friendBusy = friendBusy.value,
                        friendError = friendError.value,
                        friendSent = friendSent.value,
                        isSelfCard = session.profile?.userId == (phase.value as? ScanPhase.User)?.userId,
                        adminBusy = adminBusy.value,
                        adminConfirmed = adminConfirmed.value,
                        adminError = adminError.value,
                        onAdminLogin = { login ->
                            confirmAdminLogin(scope, adminBusy, adminError, session, adminConfirmed, login)
                        },
                        onCheckin = { checkin ->
                            onCheckin(
                                checkin.context,
                                checkin.activity,
                                checkin.code,
                                checkin.bucket,
                            )
                        },
                        onJoin = {
                            onJoin(it.raw)
                        },
                        onAddFriend = { user ->
                            sendFriendRequest(scope, friendBusy, friendError, session, friendSent, phase, user)
                        },
                        onOpenSettings = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            )
                        },
                        onRetry = {
                            restart(hasCamera, permissionLauncher, phase, manualText, cameraError, permissionState)
                        },
                    )
                } else if (phase.value is ScanPhase.PermissionDenied) {
                    // The check, join, friend and admin actions do nothing here because no payload
                    // has been recognised.
                    ScannerResultCard(
                        phase = phase.value,
                        friendBusy = friendBusy.value,
                        friendError = friendError.value,
                        friendSent = friendSent.value,
                        isSelfCard = false,
                        adminBusy = false,
                        adminConfirmed = false,
                        adminError = null,
                        onAdminLogin = {},
                        onCheckin = {},
                        onJoin = {},
                        onAddFriend = {},
                        onOpenSettings = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            )
                        },
                        onRetry = {
                            restart(hasCamera, permissionLauncher, phase, manualText, cameraError, permissionState)
                        },
                    )
                }
            }
        }

        // Input is disabled while processing is true. The submitted text is read when the
        // coroutine runs, not when the button is pressed.
        ManualBar(
            text = manualText.value,
            onTextChange = { manualText.value = it },
            enabled = !processing.value,
            onSubmit = {
                keyboard?.hide()
                scope.launch {
                    handlePayload(
                        mode,
                        session,
                        processing,
                        phase,
                        adminBusy,
                        adminConfirmed,
                        adminError,
                        friendBusy,
                        friendError,
                        friendSent,
                        manualText.value,
                    )
                }
            },
        )
    }
}
