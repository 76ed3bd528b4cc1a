package dev.gather.android.features.identity

import dev.gather.android.session.AppSession
import java.util.concurrent.CancellationException

internal suspend fun restoreIdentityFromWords(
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
        // A null result means success. A failure passes its message, or the fallback text.
        result(e.message ?: "助记词恢复失败")
    }
}
