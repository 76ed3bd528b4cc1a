/*
 * Wraps a native identity object reached through a JNA Pointer and exposes its signing,
 * encryption, check-in and export operations to Kotlin. Every instance method runs through
 * callWithPointer, which raises a shared call counter before the native call and lowers it
 * afterwards. The native object is freed only after destroy has dropped the initial count and no
 * call is still in flight. Each method lowers its Kotlin arguments with FfiConverter objects,
 * passes a fresh UniffiRustCallStatus, checks it and lifts the result back. The companion's
 * factories call native constructors and lift the returned pointer into an Identity.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements both Disposable and AutoCloseable, so it can be released with destroy or close, for
 * example from a Kotlin use block; both paths reach the same counter logic.
 */
open class Identity : Disposable, AutoCloseable, IdentityInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The returned Cleanable is what destroy and callWithPointer invoke once the counter
        // reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually use an
     * object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here the clean action receives null, since pointer was just set to null, so it does
        // nothing when run; any method call on such an object fails at pointer!! in
        // uniffiClonePointer with a NullPointerException.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Lets only the first of repeated or concurrent destroy calls decrement the counter; without
    // it, a second destroy could drive the count to zero while a call is still running.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference held by the object itself, and each in-flight call adds 1;
    // zero means the free has run or is running and no further calls are allowed.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Synchronized on the instance, but the single-release guarantee comes from wasDestroyed
    // inside destroy.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Worked example: an idle object has count 1; a call raises it to 2 and its finally lowers it
    // back to 1. If destroy runs during that call, it lowers 2 to 1, and the call's finally then
    // lowers 1 to 0 and runs the cleaner, so the free waits until the call ends.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, check and compareAndSet retry whenever another thread changed the count in
            // between, so no call can raise a count of 0 back to 1 after the free has started.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing to increment at Long.MAX_VALUE keeps c + 1 from wrapping to a negative
            // count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a pointer returned by the native clone function rather than the
            // stored one; the clone is taken only after the counter was raised, while the stored
            // pointer cannot yet be freed.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Whichever path brings the count to zero, destroy or the last finishing call, is
                // the one that runs the cleaner.
                cleanable.clean()
            }
        }
    }

    // Frees the native object when the cleaner runs; holds only the pointer, not `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                val uniffiRustCallStatus = UniffiRustCallStatus()
                // The free call gets its own status, checked with the null-status handler like the
                // other non-throwing calls.
                UniffiLib.INSTANCE.uniffi_gather_core_fn_free_identity(ptr, uniffiRustCallStatus)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val uniffiRustCallStatus = UniffiRustCallStatus()
        // Runs the native clone with a new status, which is checked before the cloned pointer is
        // returned to callWithPointer.
        val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_identity(pointer!!, uniffiRustCallStatus)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
        return result
    }

    
    /**
     * The check-in code for [bucket] of [activityId].
     */
    override fun `checkinCodeForBucket`(`activityId`: kotlin.String, `bucket`: kotlin.ULong): kotlin.String {
        // Shared pattern of every instance method: lower the arguments, call native code with the
        // borrowed pointer and a new status, check the status, return the raw result out of
        // callWithPointer, then lift it to a Kotlin value outside the counted section.
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_checkin_code_for_bucket(
        it,
    FfiConverterString.lower(`activityId`),FfiConverterULong.lower(`bucket`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    /**
     * Encrypts a check-in record for [activityId]; failures surface as [CoreException].
     */
    @Throws(CoreException::class)override fun `checkinEncryptRecord`(`activityId`: kotlin.String, `method`: kotlin.Int, `tokenHash`: kotlin.ByteArray, `signedAt`: kotlin.Long, `deviceSeq`: kotlin.ULong): kotlin.ByteArray {
        // Five arguments are lowered in declaration order, with method as Int, signedAt as Long
        // and deviceSeq as ULong.
        return FfiConverterByteArray.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_checkin_encrypt_record(
        it,
    FfiConverterString.lower(`activityId`),FfiConverterInt.lower(`method`),FfiConverterByteArray.lower(`tokenHash`),FfiConverterLong.lower(`signedAt`),FfiConverterULong.lower(`deviceSeq`),uniffiRustCallStatus,)
    // Uses CoreException.ErrorHandler rather than UniffiNullRustCallStatusErrorHandler, which is
    // the path by which a failed status here can surface as the CoreException declared in @Throws.
    uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    /**
     * Signs a check-in proof for [activityId] over [tokenHash] with this identity.
     */
    override fun `checkinSignProof`(`activityId`: kotlin.String, `tokenHash`: kotlin.ByteArray): kotlin.ByteArray {
        // Has no @Throws and checks its status with the null-status handler, unlike
        // checkinEncryptRecord.
        return FfiConverterByteArray.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_checkin_sign_proof(
        it,
    FfiConverterString.lower(`activityId`),FfiConverterByteArray.lower(`tokenHash`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    /**
     * The identity's secret bytes.
     */
    override fun `exportSecret`(): kotlin.ByteArray {
        return FfiConverterByteArray.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_export_secret(
        it,
    uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    // The native result is lifted into a FaceToFaceCredentialOut by its own converter; peer key
    // and nonce are passed as bytes and signedAt as Long.
    override fun `faceToFaceSign`(`peerPublicKey`: kotlin.ByteArray, `nonce`: kotlin.ByteArray, `signedAt`: kotlin.Long): FaceToFaceCredentialOut {
        return FfiConverterTypeFaceToFaceCredentialOut.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_face_to_face_sign(
        it,
    FfiConverterByteArray.lower(`peerPublicKey`),FfiConverterByteArray.lower(`nonce`),FfiConverterLong.lower(`signedAt`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    // Takes the same activityId, tokenHash, signedAt and deviceSeq types as checkinEncryptRecord,
    // without method, and lifts the result into a CoPresenceCredentialOut.
    override fun `makeCoPresenceCredential`(`activityId`: kotlin.String, `tokenHash`: kotlin.ByteArray, `signedAt`: kotlin.Long, `deviceSeq`: kotlin.ULong): CoPresenceCredentialOut {
        return FfiConverterTypeCoPresenceCredentialOut.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_make_co_presence_credential(
        it,
    FfiConverterString.lower(`activityId`),FfiConverterByteArray.lower(`tokenHash`),FfiConverterLong.lower(`signedAt`),FfiConverterULong.lower(`deviceSeq`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    override fun `mnemonic`(): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_mnemonic(
        it,
    uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    // Takes a ByteArray and returns a String; its status goes through CoreException.ErrorHandler,
    // so failures can surface as CoreException.
    @Throws(CoreException::class)override fun `profileDecryptPhone`(`blob`: kotlin.ByteArray): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_profile_decrypt_phone(
        it,
    FfiConverterByteArray.lower(`blob`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    /**
     * Encrypts a phone number with this identity.
     */
    @Throws(CoreException::class)override fun `profileEncryptPhone`(`phone`: kotlin.String): kotlin.ByteArray {
        // The String is lowered before the native call and the result is lifted as a ByteArray;
        // errors use the CoreException handler.
        return FfiConverterByteArray.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_profile_encrypt_phone(
        it,
    FfiConverterString.lower(`phone`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    override fun `publicKeyHex`(): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_public_key_hex(
        it,
    uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    // Passes nonce, timestamp and body to native code in that order and lifts the result as a
    // String.
    override fun `signRequest`(`nonce`: kotlin.String, `timestamp`: kotlin.Long, `body`: kotlin.ByteArray): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_sign_request(
        it,
    FfiConverterString.lower(`nonce`),FfiConverterLong.lower(`timestamp`),FfiConverterByteArray.lower(`body`),uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    override fun `uuid`(): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_identity_uuid(
        it,
    uniffiRustCallStatus,)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    result
}
        )
    }
    

    
    // The factories do not use callWithPointer, because no object exists yet; each receives a new
    // pointer straight from a native constructor.
    companion object {
        
    @Throws(CoreException::class)
    fun `fromMnemonic`(`words`: kotlin.String): Identity {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_identity_from_mnemonic(
    FfiConverterString.lower(`words`),uniffiRustCallStatus,)
            uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
            // The status is checked before lifting, so a failed construction raises CoreException
            // and no Identity wrapper is created.
            return FfiConverterTypeIdentity.lift(pointer)
    }
    

        
    /**
     * Same shape as fromMnemonic, but the input is a ByteArray lowered by FfiConverterByteArray.
     */
    @Throws(CoreException::class)
    fun `fromSecret`(`secret`: kotlin.ByteArray): Identity {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_identity_from_secret(
    FfiConverterByteArray.lower(`secret`),uniffiRustCallStatus,)
            uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
            return FfiConverterTypeIdentity.lift(pointer)
    }
    

        
    /**
     * Takes no input and checks its status with the null-status handler, so unlike fromMnemonic
     * and fromSecret it declares no CoreException.
     */
    fun `generate`(): Identity {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_identity_generate(
    uniffiRustCallStatus
    )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
            return FfiConverterTypeIdentity.lift(pointer)
    }
    

        
    }
    

}
