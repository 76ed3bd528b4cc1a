/*
 * Shows a QR scanning screen that reads codes from the camera or from a manual text field and
 * turns each one into a result card the user must confirm. Both input paths lead into
 * handlePayload, which classifies the text and writes a ScanPhase into state owned by ScanScreen.
 * The card, the hints and the scan frame are all chosen by reading that phase. Busy, error and
 * sent flags are plain MutableState values created in ScanScreen and passed by reference into the
 * top-level helpers, which update them from coroutines launched on the screen's scope. The camera
 * permission is requested on entry and again on rescan, and it is re-read on every resume.
 */
package dev.gather.android.features.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.gather.android.R
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.RpcError
import dev.gather.android.platform.camera.CameraPreview
import dev.gather.android.session.AppSession
import dev.gather.core.checkinBucket
import dev.gather.core.checkinParseQr
import dev.gather.core.parseUserQr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * initialPayload lets a caller skip the camera with text it already has, and initialError opens
 * the screen straight onto an Invalid card. onCheckin and onJoin are called only when the user
 * presses a confirm button on the result card, never directly from a scan.
 */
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

    // Starts in Scanning, and every branch of the layout below reads it. These values use
    // remember, not rememberSaveable, so they survive recomposition but not a configuration
    // change.
    val phase = remember { mutableStateOf<ScanPhase>(ScanPhase.Scanning) }
    val manualText = remember { mutableStateOf("") }
    // A single in-flight guard shared by camera and manual input. handlePayload drops any payload
    // that arrives while it is true, and ManualBar disables its parse button with it.
    val processing = remember { mutableStateOf(false) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    // friendBusy disables the add-friend button during a request, and friendError holds the last
    // failure text. friendSent switches the card to the "request sent" text whether or not the
    // phase status has been updated yet.
    val friendBusy = remember { mutableStateOf(false) }
    val friendError = remember { mutableStateOf<String?>(null) }
    val friendSent = remember { mutableStateOf(false) }
    // These play the same roles for the admin login confirmation, and handlePayload resets all
    // three whenever a new admin payload is recognised.
    val adminBusy = remember { mutableStateOf(false) }
    val adminConfirmed = remember { mutableStateOf(false) }
    val adminError = remember { mutableStateOf<String?>(null) }
    // FEATURE_CAMERA_ANY counts any front, back or external camera. Without one, the screen goes
    // to PermissionDenied and only manual input remains usable.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // This is read once at first composition. Later changes come only from the launcher result
    // below and from the ON_RESUME observer.
    val permissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial moves the phase to PermissionDenied. A grant only flips permissionState, which,
    // together with a Scanning phase, makes showCamera true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionState.value = granted
        if (!granted) {
            phase.value = ScanPhase.PermissionDenied
        }
    }
    val keyboard = LocalSoftwareKeyboardController.current

    // A passed-in error or payload is handled first; the camera is only requested while still scanning.
    LaunchedEffect(Unit) {
        if (initialError != null) {
            // For example, a caller passing a non-null initialError gets an Invalid card with that
            // text, and initialPayload is then ignored.
            phase.value = ScanPhase.Invalid(initialError)
            return@LaunchedEffect
        }
        if (!initialPayload.isNullOrBlank()) {
            // The payload is awaited here inside the effect, so the permission logic below runs
            // only after classification and any network lookups have finished.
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
            // Blank text was excluded above, so handlePayload leaves the phase at Scanning only if
            // it returned early through its processing guard.
            if (phase.value != ScanPhase.Scanning) return@LaunchedEffect
        }
        // The no-camera check comes first, so a device without a camera never shows the system
        // permission dialog.
        if (!hasCamera) {
            phase.value = ScanPhase.PermissionDenied
        } else if (!permissionState.value) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Re-check the camera permission when returning to the screen, e.g. from the app settings.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME is handled. This covers returning from the system settings page opened by
        // the PermissionDenied card.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                permissionState.value = granted
                // Only a denial is cleared here, and only with a camera, so a result card already on
                // screen is never replaced by a permission grant. Revoking the permission in
                // settings hides the preview on resume without changing the phase.
                if (granted && hasCamera && phase.value is ScanPhase.PermissionDenied) {
                    phase.value = ScanPhase.Scanning
                }
            }
        }
        // The observer is added immediately. If the owner is already resumed, the lifecycle
        // replays ON_RESUME to it, so the permission is re-checked at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect calls dispose when the effect leaves composition or lifecycleOwner
        // changes. This removes the observer so an old owner stops writing into this screen's
        // state.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Example: phase Scanning, permission granted and a camera present gives true. Any result
    // card, a denial, or no camera gives false, which also stops the scan-line animation in
    // ScanFrame.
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
        // The trailing label appears only in Checkin mode, marking that only check-in codes are
        // accepted.
        ScannerTopBar("扫一扫", if (mode == ScanMode.Checkin) "签到" else null, onBack)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview stays composed whenever the camera is usable, even behind a result card.
            // Its isActive flag receives showCamera, so it is switched off outside Scanning rather
            // than removed from composition.
            if (hasCamera && permissionState.value) {
                CameraPreview(
                    isActive = showCamera,
                    onBarcode = { raw ->
                        scope.launch {
                            // Each decoded barcode launches its own coroutine. Repeat detections
                            // while one payload is still being handled are dropped by the
                            // processing guard inside handlePayload.
                            submitScanPayload(mode, session, processing, phase, adminBusy, adminConfirmed, adminError, friendBusy, friendError, friendSent, raw)
                        }
                    },
                    onError = { cameraError.value = it },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Drawn over the preview at half the scanner background alpha, so the frame, hints and
            // card stay readable on top of the live image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.scannerBg.copy(alpha = 0.5f)),
            )

            // The two equal-weight spacers centre the frame and hint vertically. Any result card
            // is placed after the lower spacer, at the bottom of the box.
            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Spacer(modifier = Modifier.weight(1f))
                // The frame is also drawn in PermissionDenied, but without the moving line,
                // because showCamera is false there.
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
                // Camera errors are shown only while scanning, so they never sit next to a result
                // card. restart clears them.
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
                // This header covers Checkin, Join, User and Invalid. AdminLogin is deliberately
                // absent, so that card shows only its own title and origin.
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

                if (phase.value !is ScanPhase.Scanning && phase.value !is ScanPhase.PermissionDenied) {
                    // isSelf is read only by the User branch of the card, so its value in other
                    // phases has no effect. It compares the signed-in profile's userId with the
                    // scanned userId.
                    ScannerResultCard(
                        phase = phase.value,
                        friendEnabled = !friendBusy.value,
                        userError = friendError.value,
                        hideStatus = friendSent.value,
                        isSelf = session.profile?.userId == (phase.value as? ScanPhase.User)?.userId,
                        adminEnabled = !adminBusy.value,
                        adminConfirmed = adminConfirmed.value,
                        adminError = adminError.value,
                        onAdminLogin = { login ->
                            confirmAdminLogin(scope, adminBusy, adminError, session, adminConfirmed, login)
                        },
                        onConfirmCheckin = { checkin ->
                            onCheckin(
                                checkin.context,
                                checkin.activity,
                                checkin.code,
                                checkin.bucket,
                            )
                        },
                        onConfirmJoin = {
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
                        onRescan = {
                            restart(hasCamera, permissionLauncher, phase, manualText, cameraError, permissionState)
                        },
                    )
                } else if (phase.value is ScanPhase.PermissionDenied) {
                    // In this phase the card shows only the settings button. The other actions are
                    // therefore empty lambdas, and the admin state is forced off.
                    ScannerResultCard(
                        phase = phase.value,
                        friendEnabled = !friendBusy.value,
                        userError = friendError.value,
                        hideStatus = friendSent.value,
                        isSelf = false,
                        adminEnabled = false,
                        adminConfirmed = false,
                        adminError = null,
                        onAdminLogin = {},
                        onConfirmCheckin = {},
                        onConfirmJoin = {},
                        onAddFriend = {},
                        onOpenSettings = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            )
                        },
                        onRescan = {
                            restart(hasCamera, permissionLauncher, phase, manualText, cameraError, permissionState)
                        },
                    )
                }
            }
        }

        // The field stays usable in every phase. Parsing is blocked only while a payload is being
        // processed.
        ManualBar(
            value = manualText.value,
            onValueChange = { manualText.value = it },
            enabled = !processing.value,
            onParse = {
                keyboard?.hide()
                scope.launch {
                    // The coroutine reads manualText when it runs, after the keyboard is hidden.
                    // The text stays in the field after parsing and is cleared only by restart.
                    submitManualPayload(manualText, mode, session, processing, phase, adminBusy, adminConfirmed, adminError, friendBusy, friendError, friendSent)
                }
            },
        )
    }
}

// Handles a decoded QR payload: classifies the text (check-in code, admin login,
// user card or invite link) and updates the screen state to match. Payloads that
// arrive while another one is still being handled are ignored.
private suspend fun handlePayload(
    mode: ScanMode,
    session: AppSession,
    busy: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    showLoadingState: MutableState<Boolean>,
    adminConfirmed: MutableState<Boolean>,
    adminMessage: MutableState<String?>,
    showUserLoadingState: MutableState<Boolean>,
    userMessage: MutableState<String?>,
    friendSent: MutableState<Boolean>,
    raw: String,
) {
    // Example: "  abc \n" becomes "abc". Whitespace-only input becomes empty and returns without
    // changing the phase or setting busy.
    val trimmed = raw.trim()
    if (trimmed.isEmpty() || busy.value) return
    // This is set before the first suspension, so a second payload arriving during a network call
    // below sees busy and is dropped.
    busy.value = true
    try {
        // Check-in codes are tried before the mode check, so they are accepted in every mode. The
        // other kinds are recognised only outside Checkin mode.
        val checkin = checkinParseQr(trimmed)
        if (checkin != null) {
            // The bucket is computed from the current Unix time in seconds. A code from any other
            // bucket, earlier or later, is rejected as expired without a network call.
            val currentBucket = checkinBucket(System.currentTimeMillis() / 1000)
            if (checkin.bucket != currentBucket) {
                phase.value = ScanPhase.Invalid("签到码已过期，请向组织者获取新码")
                return
            }
            // resolveActivity's result is destructured into a server context and an activity. Any
            // thrown error becomes an Invalid card, using RpcError's user message when present and
            // a fixed fallback otherwise.
            runCatching { session.resolveActivity(checkin.activityId) }.fold(
                onSuccess = { (context, activity) ->
                    phase.value = ScanPhase.Checkin(
                        context = context,
                        activity = activity,
                        code = checkin.code,
                        bucket = checkin.bucket,
                    )
                },
                onFailure = { error ->
                    phase.value = ScanPhase.Invalid((error as? RpcError)?.userMessage ?: "活动定位失败")
                },
            )
            return
        }
        // Reached only when the text is not a check-in code. In Checkin mode, admin, user and
        // invite payloads are all reported as unsupported.
        if (mode == ScanMode.Checkin) {
            phase.value = ScanPhase.Invalid("当前仅支持签到码")
            return
        }
        val admin = AdminLoginDto.parse(trimmed)
        if (admin != null) {
            // Clears the flags from any earlier admin request, so an old confirmation or error is
            // not shown on the new request's card.
            showLoadingState.value = false
            adminConfirmed.value = false
            adminMessage.value = null
            phase.value = ScanPhase.AdminLogin(admin)
            return
        }
        val user = parseUserQr(trimmed)
        if (user != null) {
            // Resets the friend flags for the same reason, so a previous "sent" state or error
            // does not carry over to a different person.
            showUserLoadingState.value = false
            userMessage.value = null
            friendSent.value = false
            // Uses the profile already known to the session, so the first card can show a name
            // before any network call.
            val profile = session.profileForUserId(user.userId)
            // Name fallback: a display name of "Ann" is used as is. A blank display name, or no
            // cached profile, shows the raw userId instead. The status keeps ScanPhase.User's
            // default until the refresh below.
            val userPhase = ScanPhase.User(
                userId = user.userId,
                name = profile?.displayName
                    ?.ifBlank { null }
                    ?: user.userId,
                username = profile?.username
                    .orEmpty(),
                publicKey = user.publicKey,
            )
            // Published before any loading, so the card appears immediately. The copy written at
            // the end replaces it.
            phase.value = userPhase
            // A known profile with an existing connection view needs no reload.
            if (profile != null && session.connectionCoordinator.view(user.userId) != null) return
            // Failures here are swallowed. If loadProfilesByUserIds throws, refresh is skipped.
            // The card then keeps the cached name, and the status falls back to None, which offers
            // the add-friend button.
            runCatching {
                session.loadProfilesByUserIds(listOf(user.userId))
                session.connectionCoordinator.refresh()
            }
            val refreshed = session.profileForUserId(user.userId)
            // With no connection view for this user, the status is None, which the card treats as
            // "not yet connected".
            val status = session.connectionCoordinator.view(user.userId)?.status ?: ConnectionStatus.None
            // Unlike the first card, a missing refreshed profile clears the username to an empty
            // string, which hides the @username line.
            phase.value = userPhase.copy(
                name = refreshed
                    ?.displayName
                    ?.ifBlank { null }
                    ?: userPhase.name,
                username = refreshed?.username ?: "",
                status = status,
            )
            return
        }
        val invite = InviteLinkDto.parse(trimmed)
        if (invite != null) {
            // previewInvite receives the whole trimmed text, and only the second element of its
            // result is used. On failure, info is null: the group name falls back to serverId, and
            // requiresApproval to false, so the button reads as a direct join.
            val info = runCatching { session.previewInvite(trimmed) }.getOrNull()?.second
            phase.value = ScanPhase.Join(
                link = invite,
                serverName = info?.name?.ifBlank { invite.serverId } ?: invite.serverId,
                raw = trimmed,
                requiresApproval = info?.requiresApproval ?: false,
            )
            return
        }
        // Reached when none of the four parsers matched.
        phase.value = ScanPhase.Invalid("无法识别的二维码内容")
    } finally {
        // The finally block runs after every early return and after any exception, so processing
        // is reset once this payload is finished.
        busy.value = false
    }
}

/**
 * Maps the screen's state onto handlePayload's parameters for a camera result. showLoadingState
 * receives adminBusy, and showUserLoadingState receives friendBusy.
 */
private suspend fun submitScanPayload(
    mode: ScanMode,
    session: AppSession,
    processing: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    adminBusy: MutableState<Boolean>,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String?>,
    friendBusy: MutableState<Boolean>,
    friendError: MutableState<String?>,
    friendSent: MutableState<Boolean>,
    code: String,
) {
    handlePayload(
        mode = mode,
        session = session,
        busy = processing,
        phase = phase,
        showLoadingState = adminBusy,
        adminConfirmed = adminConfirmed,
        adminMessage = adminError,
        showUserLoadingState = friendBusy,
        userMessage = friendError,
        friendSent = friendSent,
        raw = code,
    )
}

/**
 * Does the same mapping for the manual field, taking the field's current text as the payload.
 */
private suspend fun submitManualPayload(
    manualText: MutableState<String>,
    mode: ScanMode,
    session: AppSession,
    processing: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    adminBusy: MutableState<Boolean>,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String?>,
    friendBusy: MutableState<Boolean>,
    friendError: MutableState<String?>,
    friendSent: MutableState<Boolean>,
) {
    val value = manualText.value
    handlePayload(
        raw = value,
        mode = mode,
        session = session,
        busy = processing,
        phase = phase,
        showLoadingState = adminBusy,
        adminConfirmed = adminConfirmed,
        adminMessage = adminError,
        showUserLoadingState = friendBusy,
        userMessage = friendError,
        friendSent = friendSent,
    )
}

/**
 * Returned from DisposableEffect. Its dispose detaches the lifecycle observer from the same owner
 * it was added to.
 */
private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Sets busy and clears the old error synchronously, before the coroutine starts, so the confirm
 * button is disabled on the next recomposition after the tap.
 */
private fun confirmAdminLogin(
    scope: CoroutineScope,
    adminBusy: MutableState<Boolean>,
    adminError: MutableState<String?>,
    session: AppSession,
    adminConfirmed: MutableState<Boolean>,
    payload: AdminLoginDto,
) {
    adminBusy.value = true
    adminError.value = null
    scope.launch {
        submitAdminLogin(
            session = session,
            dto = payload,
            adminConfirmed = adminConfirmed,
            adminError = adminError,
            adminBusy = adminBusy,
        )
    }
}

// Confirms an admin-console login, then grants that admin device the media keys.
private suspend fun submitAdminLogin(
    session: AppSession,
    dto: AdminLoginDto,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String?>,
    adminBusy: MutableState<Boolean>,
) {
    // The two calls run in order inside one runCatching. The backfill uses the device id and
    // public key returned by the confirmation. A failure in either leaves adminConfirmed false, so
    // the confirm button stays and pressing it again repeats both calls.
    runCatching {
        val result = session.confirmAdminLogin(dto)
        session.backfillAdminMediaKeys(
            serverId = dto.serverId,
            deviceId = result.deviceId,
            devicePublicKey = result.devicePublicKey,
            endpointHint = dto.endpoint,
        )
    }.onSuccess {
        adminConfirmed.value = true
    }.onFailure { error ->
        adminError.value = (error as? RpcError)?.userMessage ?: (error.message ?: "确认失败")
    }
    // Reset after both outcomes. After a failure the button is enabled again. After a success the
    // button is gone, because the confirmed text replaces it.
    adminBusy.value = false
}

/**
 * Follows the same pattern as confirmAdminLogin: the busy flag and the cleared error take effect
 * before the request coroutine starts.
 */
private fun sendFriendRequest(
    scope: CoroutineScope,
    userBusy: MutableState<Boolean>,
    userError: MutableState<String?>,
    session: AppSession,
    friendSent: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    user: ScanPhase.User,
) {
    userBusy.value = true
    userError.value = null
    scope.launch {
        submitUser(
            session = session,
            user = user,
            friendSent = friendSent,
            phase = phase,
            friendError = userError,
            friendBusy = userBusy,
        )
    }
}

// Sends a face-to-face friend request to the person whose personal QR was scanned.
private suspend fun submitUser(
    session: AppSession,
    user: ScanPhase.User,
    friendSent: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    friendError: MutableState<String?>,
    friendBusy: MutableState<Boolean>,
) {
    runCatching {
        // The scanned public key is passed along with the user id. The provenance text records
        // that the request came from scanning in person.
        session.connectionCoordinator.prepareFaceToFace(
            peerUserId = user.userId,
            peerPublicKey = user.publicKey,
            provenance = "当面扫码",
        )
    }.onSuccess {
        // friendSent alone already switches the card text. The status is rewritten only if the
        // phase is still a User card, so a phase changed meanwhile, for example by a rescan, is
        // not replaced.
        friendSent.value = true
        (phase.value as? ScanPhase.User)?.let { phase.value = it.copy(status = ConnectionStatus.Outgoing) }
    }.onFailure { error ->
        friendError.value = (error as? RpcError)?.userMessage ?: (error.message ?: "好友请求失败")
    }
    // Always cleared, so after a failure the add-friend button is enabled again next to the error
    // text.
    friendBusy.value = false
}

// Scanning is set first and then overridden. Without a camera the denied stage is shown
// instead; a camera without the grant asks for it again.
private fun restart(
    hasCamera: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    phase: MutableState<ScanPhase>,
    manualText: MutableState<String>,
    cameraError: MutableState<String?>,
    permissionState: MutableState<Boolean>,
) {
    // Clearing manualText and cameraError here means a rescan starts without the previous input or
    // camera message.
    phase.value = ScanPhase.Scanning
    manualText.value = ""
    cameraError.value = null
    if (!hasCamera) {
        phase.value = ScanPhase.PermissionDenied
    } else if (!permissionState.value) {
        // If the user denies again, the launcher callback in ScanScreen sets PermissionDenied.
        // With the permission already granted, nothing is launched and the preview resumes because
        // showCamera becomes true.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Draws the dark navigation bar: a back button at the start, a centred title and an optional
 * trailing label at the end.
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
        // Reserves the status bar height, so the bar's content sits below the system status bar.
        Spacer(
            modifier =
                Modifier.windowInsetsTopHeight(
                    WindowInsets.statusBars,
                ),
        )
        // The Box centres the title, while the back button and trailing label are pinned to the
        // start and end with align.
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
        // A hairline divider under the bar, in the scanner line colour.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(GatherDimens.hairline)
                    .background(colors.scannerLine),
        )
    }
}

// Draws the corner brackets of the scan frame and the animated scan line that moves inside it.
@Composable
private fun ScanFrame(active: Boolean) {
    val colors = GatherTheme.colors
    // The transition runs on every composition of the frame, even when active is false. It only
    // affects drawing when the line is shown.
    val transition = rememberInfiniteTransition(label = "scan-line")
    // A linear 2400 ms tween with Reverse repeat moves scanLine from 0 to 1 and back again, so one
    // full down-and-up pass takes 4.8 seconds.
    val scanLine by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan-line-position",
    )
    Box(modifier = Modifier.size(240.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each bracket arm is 30dp long and 3dp thick, inside a fixed 240dp square.
            val corner = 30.dp.toPx()
            val stroke = 3.dp.toPx()
            val right = size.width
            val bottom = size.height
            val color = colors.brandPrimary

            // The lines are drawn in pairs meeting at a corner. For example, the top-left corner
            // runs from (0, 30dp) to (0, 0) to (30dp, 0). Square caps extend each end by half the
            // stroke, so the two arms join without a notch.
            drawLine(color, Offset(0f, corner), Offset(0f, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, 0f), Offset(corner, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(right - corner, 0f), Offset(right, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(right, 0f), Offset(right, corner), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, bottom - corner), Offset(0f, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, bottom), Offset(corner, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(right - corner, bottom), Offset(right, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(right, bottom), Offset(right, bottom - corner), stroke, StrokeCap.Square)

            if (active) {
                // The line keeps a 12dp margin top and bottom. In the 240dp frame, scanLine 0
                // gives y = 12dp, 0.5 gives 12 + 216 × 0.5 = 120dp, and 1 gives 228dp.
                val y = 12.dp.toPx() + (size.height - 24.dp.toPx()) * scanLine
                // The gradient fades from transparent to the brand colour and back, over 8% to 92%
                // of the width, about 19.2dp to 220.8dp in a 240dp frame.
                val sweep = Brush.horizontalGradient(
                    listOf(
                        colors.brandPrimary.copy(alpha = 0f),
                        colors.brandPrimary,
                        colors.brandPrimary.copy(alpha = 0f),
                    ),
                    startX = size.width * 0.08f,
                    endX = size.width * 0.92f,
                )
                drawLine(
                    brush = sweep,
                    start = Offset(size.width * 0.08f, y),
                    end = Offset(size.width * 0.92f, y),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
    }
}

// Scan result card: draws the text, confirm buttons and status messages for each scan phase.
// Nothing is drawn while still scanning.
@Suppress("LongMethod")
@Composable
private fun ScannerResultCard(
    phase: ScanPhase,
    friendEnabled: Boolean,
    userError: String?,
    hideStatus: Boolean,
    isSelf: Boolean,
    adminEnabled: Boolean,
    adminConfirmed: Boolean,
    adminError: String?,
    onAdminLogin: (AdminLoginDto) -> Unit,
    onConfirmCheckin: (ScanPhase.Checkin) -> Unit,
    onConfirmJoin: (ScanPhase.Join) -> Unit,
    onAddFriend: (ScanPhase.User) -> Unit,
    onOpenSettings: () -> Unit,
    onRescan: () -> Unit,
) {
    val colors = GatherTheme.colors
    // Each phase supplies a title and a smaller label shown above it. An admin request with a
    // blank label gets a generic browser name.
    val (title, subtitle) =
        when (phase) {
            is ScanPhase.Checkin ->
                "${phase.activity.title} · ${phase.context.name}" to "活动签到码"
            is ScanPhase.Join ->
                phase.serverName to "小组二维码"
            is ScanPhase.AdminLogin ->
                (phase.payload.label.ifBlank { "管理端浏览器" }) to "管理端登录请求"
            is ScanPhase.User ->
                phase.name to "个人二维码"
            is ScanPhase.Invalid ->
                phase.message to "无法识别"
            ScanPhase.PermissionDenied ->
                "请在系统设置中允许访问相机，或使用下方手动输入。" to "相机不可用"
            // Returns before any layout, so a Scanning phase draws nothing, not even the empty
            // card background.
            ScanPhase.Scanning -> return
        }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = GatherDimens.S3, vertical = GatherDimens.S3)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.scannerResultBg)
                .padding(GatherDimens.S4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S2),
    ) {
        Text(
            text = subtitle,
            style = GatherTheme.typography.mini,
            color = colors.scannerResultTextSecondary,
        )
        // Capped at two lines, because Invalid messages and activity titles can be long.
        Text(
            text = title,
            style = GatherTheme.typography.body,
            color = colors.scannerResultText,
            maxLines = 2,
        )

        when (phase) {
            is ScanPhase.Checkin -> {
                // The card passes its own Checkin phase back, so the caller receives the context,
                // activity, code and bucket that were validated when it was scanned.
                GButton(text = "确认签到", modifier = Modifier.testTag("scan.confirmCheckin"), fullWidth = true, onClick = { onConfirmCheckin(phase) })
            }
            is ScanPhase.Join -> {
                // requiresApproval is false when the invite preview failed, so the label then
                // reads as a direct join.
                val label = if (phase.requiresApproval) "申请加入" else "加入小组"
                GButton(text = label, modifier = Modifier.testTag("scan.confirmJoin"), fullWidth = true, onClick = { onConfirmJoin(phase) })
            }
            is ScanPhase.AdminLogin -> {
                Text(
                    text = "来源：${phase.payload.origin}",
                    style = GatherTheme.typography.mini,
                    color = colors.scannerResultTextSecondary,
                )
                // Once confirmed, the button is replaced by a confirmation text, so the same
                // request cannot be submitted twice from this card.
                if (adminConfirmed) {
                    Text(
                        text = "已确认，管理端可继续。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultText,
                        modifier = Modifier.testTag("scan.adminConfirmed"),
                    )
                } else {
                    GButton(
                        text = "确认为管理员登录",
                        modifier = Modifier.testTag("scan.confirmAdminLogin"),
                        enabled = adminEnabled,
                        fullWidth = true,
                        onClick = { onAdminLogin(phase.payload) },
                    )
                }
                adminError?.let {
                    Text(text = it, style = GatherTheme.typography.mini, color = colors.statusDanger)
                }
            }
            is ScanPhase.User -> {
                // The branches are checked in order: your own code, then a request sent (locally
                // or per status), then already friends, then an incoming request. Only the
                // remaining statuses, such as None, get the add-friend button.
                when {
                    isSelf -> Text(
                        text = "这是你自己的个人码",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    // hideStatus reflects friendSent, so this text appears immediately after a
                    // successful request, even if the phase status is not yet Outgoing.
                    hideStatus || phase.status == ConnectionStatus.Outgoing -> Text(
                        text = "已发起好友请求，等待对方确认。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                        modifier = Modifier.testTag("scan.friendSent"),
                    )
                    phase.status == ConnectionStatus.Friend -> Text(
                        text = "你们已经是好友。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    phase.status == ConnectionStatus.Incoming -> Text(
                        text = "对方已向你发起好友请求，请到「好友」页处理。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    else -> GButton(
                        text = "加为好友",
                        style = GButtonStyle.Secondary,
                        modifier = Modifier.testTag("scan.addFriend"),
                        enabled = friendEnabled,
                        fullWidth = true,
                        onClick = { onAddFriend(phase) },
                    )
                }
                // A blank username, from a missing profile or an empty field, hides this line.
                if (phase.username.isNotBlank()) {
                    Text(
                        text = "@${phase.username}",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                }
                // Shown under any of the User branches, so a failed request keeps its message next
                // to the re-enabled button.
                userError?.let {
                    Text(text = it, style = GatherTheme.typography.mini, color = colors.statusDanger)
                }
            }
            is ScanPhase.Invalid -> {
                // Rescan runs restart, which clears the input and returns to Scanning or
                // re-requests the camera.
                ScannerOutlineButton("重新扫描", onRescan)
            }
            ScanPhase.PermissionDenied -> {
                ScannerOutlineButton("打开设置", onOpenSettings)
            }
            ScanPhase.Scanning -> Unit
        }
    }
}

/**
 * A text field with a parse button. The caller owns the text, and enabled only gates the button,
 * not typing.
 */
@Composable
private fun ManualBar(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onParse: () -> Unit,
) {
    val c = GatherTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.scannerNav)
            .padding(
                horizontal = GatherDimens.s3,
                vertical = 0.dp,
            )
            .padding(top = GatherDimens.s3, bottom = GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        Text(
            text = "手动输入",
            style = GatherTheme.typography.sub,
            color = c.scannerHint,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(GatherDimens.controlHeight)
                    .clip(GatherTheme.shapes.md)
                    .background(c.scannerResultBg)
                    .padding(horizontal = GatherDimens.s3, vertical = 0.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    // Drawn before the text field in the same Box, so the field renders on top and
                    // the hint disappears as soon as the value is non-empty.
                    Text(
                        text = "粘贴 / 输入二维码内容",
                        style = GatherTheme.typography.sub,
                        color = c.scannerResultTextSecondary,
                    )
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("scan.manual"),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = c.scannerResultText,
                        fontSize = GatherTheme.typography.sub.fontSize,
                        fontFamily = FontFamily.Default,
                        lineHeight = GatherTheme.typography.sub.lineHeight,
                    ),
                    cursorBrush = SolidColor(c.brandPrimary),
                )
            }
            // The parse button stays enabled for empty text. handlePayload then returns without
            // any change. While processing, the button is drawn at 45% alpha and ignores taps.
            Box(
                modifier = Modifier
                    .height(GatherDimens.controlHeight)
                    .clip(GatherTheme.shapes.md)
                    .background(
                        if (enabled) c.brandPrimary else c.brandPrimary.copy(alpha = 0.45f),
                    )
                    .clickable(enabled = enabled, onClick = onParse)
                    .testTag("scan.parse")
                    .padding(horizontal = GatherDimens.s4, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "解析",
                    style = GatherTheme.typography.button,
                    color = c.brandOnPrimary,
                )
            }
        }
    }
}

/**
 * A full-width bordered button used for the rescan and open-settings actions on the result card.
 */
@Composable
private fun ScannerOutlineButton(
    label: String,
    onClick: () -> Unit,
) {
    val colors = GatherTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(GatherDimens.controlHeight)
            .clip(GatherTheme.shapes.md)
            .border(GatherDimens.border, colors.scannerHint.copy(alpha = 0.45f), GatherTheme.shapes.md)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.scannerResultText, style = GatherTheme.typography.button)
    }
}
