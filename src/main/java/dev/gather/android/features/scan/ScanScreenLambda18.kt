package dev.gather.android.features.scan

import androidx.compose.runtime.Composer
import dev.gather.android.model.AdminLoginDto

/** Restarts the scan screen content with the captured arguments on recomposition. */
internal class ScanScreenLambda18(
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
     * Same restart contract as the other restart holder. The runtime supplies the composer and
     * force value, and the captured arguments are replayed unchanged.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // This re-enters through scanScreenContentEarlyRestart, not scanScreenContentRestart. The
        // captured changedFlags and defaultFlags must reach it unaltered.
        scanScreenContentEarlyRestart(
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
