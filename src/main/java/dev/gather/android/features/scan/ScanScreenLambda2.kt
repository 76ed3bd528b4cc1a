package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Callback for a scanned code. It binds the screen's scope and shared state holders so that
 * handleScannedCode's writes show up on the screen.
 */
internal class ScanScreenLambda2(
    private val scope: CoroutineScope,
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

    ) : Function1<String, Unit> {
    override fun invoke(code: String) {
        // The scanned string is forwarded as raw, without trimming or other changes.
        handleScannedCode(
            scope = scope,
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
            raw = code,
        )
    }


}
