package dev.gather.android.platform.security

/** Failure categories reported in [SecureStoreHealth]. */
enum class SecureStoreFailure {
    /**
     * Reported with ok still true, since absence is not a fault.
     */
    Missing,
    KeyInvalid,
    Io,
    Decrypt,
    Unknown,
}
