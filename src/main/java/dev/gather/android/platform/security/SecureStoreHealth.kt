/*
 * Records the outcome of the latest secure-store operation. healthy and missing both set ok and
 * differ only in failure being Missing, while failed clears ok and is the only one that carries a
 * detail. IdentityStore therefore branches on failure rather than ok.
 */
package dev.gather.android.platform.security

data class SecureStoreHealth(
    val ok: Boolean,
    val failure: SecureStoreFailure?,
    val lastOperation: String?,
    val detail: String?,
) {
    companion object {
        fun healthy(lastOperation: String? = null): SecureStoreHealth =
            SecureStoreHealth(ok = true, failure = null, lastOperation = lastOperation, detail = null)

        fun missing(lastOperation: String? = null): SecureStoreHealth =
            SecureStoreHealth(ok = true, failure = SecureStoreFailure.Missing, lastOperation = lastOperation, detail = null)

        fun failed(
            failure: SecureStoreFailure,
            lastOperation: String?,
            detail: String?,
        ): SecureStoreHealth =
            SecureStoreHealth(ok = false, failure = failure, lastOperation = lastOperation, detail = detail)
    }
}
