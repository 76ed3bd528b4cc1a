package dev.gather.core

import com.sun.jna.Callback

// Callback handlers for an async calls.  These are invoked by Rust when the future is ready.  They
// lift the return value or error and resume the suspended function.
internal fun interface UniffiRustFutureContinuationCallback: Callback {
    /**
     * Here data identifies the waiting call, and pollResult is the status byte Rust reports.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
