package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument action for submitting a typed code. It carries the keyboard controller, which may be
 * null, along with the same state holders the scan path uses.
 */
internal class ScanScreenLambda27(
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val codeInput: MutableState<String>,
    private val mode: ScanMode,
    private val session: AppSession,
    private val processing: MutableState<Boolean>,
    private val phase: MutableState<ScanPhase>,
    private val adminBusy: MutableState<Boolean>,
    private val adminConfirmed: MutableState<Boolean>,
    private val adminError: MutableState<String>,
    private val friendBusy: MutableState<Boolean>,
    private val friendError: MutableState<String>,
    private val friendSent: MutableState<Boolean>,

    ) : Function0<Unit> {
    override fun invoke() {
        // The codeInput holder is passed instead of its value, so the text present when the action
        // fires is what submitManualCode sees.
        submitManualCode(
            keyboard = keyboard,
            scope = scope,
            codeInput = codeInput,
            mode = mode,
            session = session,
            processing = processing,
            phase = phase,
            adminBusy = adminBusy,
            adminConfirmed = adminConfirmed,
            adminError = adminError,
            friendBusy = friendBusy,
            friendError = friendError,
            friendSent = friendSent,
        )
    }


}
