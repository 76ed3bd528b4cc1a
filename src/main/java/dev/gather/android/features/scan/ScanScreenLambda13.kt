package dev.gather.android.features.scan

import androidx.compose.runtime.Composer
import dev.gather.android.model.AdminLoginDto

/** Restarts the scan screen content with the captured arguments on recomposition. */
internal class ScanScreenLambda13(
    private val phase: ScanPhase,
    private val processing: Boolean,
    private val code: String,
    private val adminBusy: Boolean,
    private val adminConfirmed: Boolean,
    private val friendBusy: Boolean,
    private val friendSent: Boolean,
    private val errorMessage: String,
    private val onAdminLogin: (AdminLoginDto) -> Unit,
    private val onCodeChange: (String) -> Unit,
    private val onFriendRequest: (ScanPhase.User) -> Unit,
    private val onDismiss: () -> Unit,
    private val onClose: () -> Unit,
    private val onRetry: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Called by the Compose runtime with its composer and force value whenever this group must
     * recompose. Every other argument is replayed exactly as captured.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // changedFlags and defaultFlags are passed through untouched, so the restarted call skips
        // and applies defaults the same way as the first call.
        scanScreenContentRestart(
            phase = phase,
            processing = processing,
            code = code,
            adminBusy = adminBusy,
            adminConfirmed = adminConfirmed,
            friendBusy = friendBusy,
            friendSent = friendSent,
            errorMessage = errorMessage,
            onAdminLogin = onAdminLogin,
            onCodeChange = onCodeChange,
            onFriendRequest = onFriendRequest,
            onDismiss = onDismiss,
            onClose = onClose,
            onRetry = onRetry,
            changedFlags = changedFlags,
            defaultFlags = defaultFlags,
            composer = composer,
            force = force,
        )
    }


}
