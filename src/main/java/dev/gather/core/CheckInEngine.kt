/*
 * Wraps a native check-in engine that is reached through a JNA pointer, and forwards every
 * operation to a matching exported function in UniffiLib. Each method lowers its Kotlin arguments
 * with an FfiConverter, runs the native call inside uniffiRustCall or
 * uniffiRustCallWithError(CoreException), and lifts the returned value back into a Kotlin type.
 * All of these calls go through callWithPointer, which works with destroy through one shared
 * callCounter. Together they make sure the native object is freed once, only after destroy has run
 * and every in-flight call has finished. Instances come from open in the companion object or from
 * a raw pointer.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Buckets cross the native boundary as unsigned 64-bit values, lowered and lifted with
 * FfiConverterULong.
 */
typealias Bucket = kotlin.ULong

class CheckInEngine : Disposable, AutoCloseable, CheckInEngineInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner runs UniffiCleanAction if this wrapper becomes unreachable and is never
        // destroyed, or when the counter reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object without a connected Rust object. Any attempt to actually use
     * an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here `pointer` resolves to the property that was just set to null, so the clean action
        // holds null and its run does nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes the decrement in destroy happen at most once, however many times destroy or close is
    // called.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1, and that count stands for the owner's reference. Each active callWithPointer
    // adds one more. For example, one call in progress makes it 2, destroy during the call drops
    // it to 1, and the call's finally block drops it to 0, which frees the native object.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch is reached only when no call was in flight. Otherwise the last
                // finishing call performs the clean.
                cleanable.clean()
            }
        }
    }

    // Delegates to destroy, so closing through use or try-with-resources has the same release-once
    // behaviour.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Every engine method runs through here, so destroy can never free the native object while a
    // block is still using a pointer.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of zero means destroy has already released the last reference, so the native
            // object may be gone.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses the increment instead of letting the counter wrap to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer rather than the stored
            // pointer itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, this is the decrement that reaches zero and
                // triggers the free.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, as set by the NoPointer constructor, skips the native free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_gather_core_fn_free_checkinengine(ptr, status)
                }
            }
        }
    }

    // The `!!` throws NullPointerException for an object built with NoPointer, so any method call
    // on such an object fails at this point.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_checkinengine(pointer!!, status)
        }
    }

    
    // Methods marked @Throws use uniffiRustCallWithError, so a native error status surfaces as
    // CoreException. The native side gets nowSecs as a lowered Long.
    @Throws(CoreException::class)override fun checkInQr(nowSecs: Long): CheckInQr =
            callWithPointer {
    
    FfiConverterTypeCheckInQr.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_check_in_qr(
        it, FfiConverterLong.lower(nowSecs),_status)
    }
    )
    
    }
    
    
    // Returns the native records lifted into a Kotlin List through the sequence converter.
    @Throws(CoreException::class)override fun checkIns(): List<CheckInRecord> =
            callWithPointer {
    
    FfiConverterSequenceTypeCheckInRecord.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_check_ins(
        it,_status)
    }
    )
    
    }
    
    
    // Uses plain uniffiRustCall with no CoreException mapping, and lifts the unsigned result into
    // a Bucket.
    override fun currentBucket(nowSecs: Long): Bucket =
            callWithPointer {
    
    FfiConverterULong.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_current_bucket(
        it, FfiConverterLong.lower(nowSecs),_status)
    }
    )
    
    }
    
    
    // The payload is lowered as a byte array, and the native Long result is returned unchanged
    // after lifting.
    @Throws(CoreException::class)override fun enqueueCheckIn(payload: ByteArray): Long =
            callWithPointer {
    
    FfiConverterLong.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_enqueue_check_in(
        it, FfiConverterByteArray.lower(payload),_status)
    }
    )
    
    }
    
    
    @Throws(CoreException::class)override fun enqueuePublish(payload: ByteArray): Long =
            callWithPointer {
    
    FfiConverterLong.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_enqueue_publish(
        it, FfiConverterByteArray.lower(payload),_status)
    }
    )
    
    }
    
    
    // No value is lifted here, so the method only reports failure through CoreException.
    @Throws(CoreException::class)override fun markOutboxDone(id: Long)
        = 
    callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_mark_outbox_done(
        it, FfiConverterLong.lower(id),_status)
}
    }
    
    
    
    @Throws(CoreException::class)override fun markSynced()
        = 
    callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_mark_synced(
        it,_status)
}
    }
    
    
    
    // The bucket is lowered as ULong, and the native string is lifted with FfiConverterString.
    @Throws(CoreException::class)override fun organizerCode(bucket: Bucket): String =
            callWithPointer {
    
    FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_organizer_code(
        it, FfiConverterULong.lower(bucket),_status)
    }
    )
    
    }
    
    
    // Like currentBucket, this call maps no error to CoreException.
    override fun ownPublicKey(): ByteArray =
            callWithPointer {
    
    FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_own_public_key(
        it,_status)
    }
    )
    
    }
    
    
    @Throws(CoreException::class)override fun peers(): List<CredentialRecord> =
            callWithPointer {
    
    FfiConverterSequenceTypeCredentialRecord.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_peers(
        it,_status)
    }
    )
    
    }
    
    
    @Throws(CoreException::class)override fun pendingOutbox(): List<OutboxOpRecord> =
            callWithPointer {
    
    FfiConverterSequenceTypeOutboxOpRecord.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_pending_outbox(
        it,_status)
    }
    )
    
    }
    
    
    // The three arguments are lowered in the order the native prepare_check_in function expects:
    // code, bucket, then nowSecs.
    @Throws(CoreException::class)override fun prepareCheckIn(`code`: String, bucket: Bucket, nowSecs: Long): CheckInDraft =
            callWithPointer {
    
    FfiConverterTypeCheckInDraft.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_prepare_check_in(
        it, FfiConverterString.lower(`code`),FfiConverterULong.lower(bucket),FfiConverterLong.lower(nowSecs),_status)
    }
    )
    
    }
    
    
    @Throws(CoreException::class)override fun preparePublish(bucket: Bucket): CheckInCodeOut =
            callWithPointer {
    
    FfiConverterTypeCheckInCodeOut.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_prepare_publish(
        it, FfiConverterULong.lower(bucket),_status)
    }
    )
    
    }
    
    
    // The draft is lowered with the same converter that lifts it in prepareCheckIn, so a draft
    // obtained there can be passed straight back.
    @Throws(CoreException::class)override fun saveDraft(draft: CheckInDraft): Boolean =
            callWithPointer {
    
    FfiConverterBoolean.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_save_draft(
        it, FfiConverterTypeCheckInDraft.lower(draft),_status)
    }
    )
    
    }
    
    
    // Mixes signed and unsigned arguments: signedAt is lowered as Long and deviceSeq as ULong.
    @Throws(CoreException::class)override fun savePeer(proverPublicKey: ByteArray, proof: ByteArray, signedAt: Long, deviceSeq: ULong): Boolean =
            callWithPointer {
    
    FfiConverterBoolean.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_save_peer(
        it, FfiConverterByteArray.lower(proverPublicKey),FfiConverterByteArray.lower(proof),FfiConverterLong.lower(signedAt),FfiConverterULong.lower(deviceSeq),_status)
    }
    )
    
    }
    
    
    // Passes isTerminal through as a lowered Boolean and lifts the result into a CheckInStatus.
    @Throws(CoreException::class)override fun status(isTerminal: Boolean): CheckInStatus =
            callWithPointer {
    
    FfiConverterTypeCheckInStatus.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_checkinengine_status(
        it, FfiConverterBoolean.lower(isTerminal),_status)
    }
    )
    
    }
    
    

    companion object {
        
    /**
     * Builds the engine on the native side from the lowered identity, store, activity id and
     * organizer flag. FfiConverterTypeCheckInEngine then wraps the returned pointer in a new
     * CheckInEngine whose counter starts at 1.
     */
    fun open(`identity`: Identity, `store`: NativeStore, `activityId`: String, `isOrganizer`: Boolean): CheckInEngine =
        FfiConverterTypeCheckInEngine.lift(
            uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_checkinengine_open(
        FfiConverterTypeIdentity.lower(`identity`),FfiConverterTypeNativeStore.lower(`store`),FfiConverterString.lower(`activityId`),FfiConverterBoolean.lower(`isOrganizer`),_status)
        }
        )
    
    }

}
