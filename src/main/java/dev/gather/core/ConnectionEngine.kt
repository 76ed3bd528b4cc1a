/*
 * Wraps a native connection engine object in a Kotlin class whose methods each forward one call
 * across the FFI boundary. An instance comes from the companion open factory or a raw pointer.
 * Each method lowers its Kotlin arguments with FfiConverter helpers, runs the native function
 * inside callWithPointer, checks the returned call status and lifts the raw result back to a
 * Kotlin type. callWithPointer and destroy share an atomic call counter and a destroyed flag, so
 * the registered free action runs once, only after destroy and after every in-flight call has
 * finished. Once the counter reaches zero, further calls throw IllegalStateException.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Handle to the native Connection engine object.
 *
 * Calls are reference-counted through [callWithPointer], so the native object is
 * freed only once it has been destroyed and no call is still using it.
 */
@Suppress("RemoveRedundantQualifierName")
public open class ConnectionEngine : Disposable, AutoCloseable, ConnectionEngineInterface
{

    // Null only for objects built with the NoPointer constructor; uniffiClonePointer applies !! to
    // it, so any method call on such an object fails with NullPointerException inside
    // callWithPointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Ensures destroy gives up the object's own reference at most once, even if destroy and close
    // are both called or called from several threads.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, and each in-flight call adds one. Zero means the
    // native object has been freed or is being freed, and callWithPointer refuses to start new
    // calls.
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registers the free action with the shared cleaner; the action holds only the pointer,
        // not this object, and cleanable.clean() runs it when the counter hits zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object without a native counterpart. Any attempt to actually use
     * an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer here reads the property just set to null, so the registered action has nothing
        // to free and its run is a no-op.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Example: with no calls running, the counter goes 1 to 0 and the native object is freed at
    // once; with one call running, it goes 2 to 1 and that call's finally block frees it when the
    // counter drops to 0.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the engine be used with use {} blocks; it only delegates, and destroy's own
    // compare-and-set makes repeated closes harmless.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Every method below runs its native call through here. The counter is raised before the block
    // runs and lowered afterwards, even when the block throws. This keeps destroy from freeing the
    // object while a call is still using it.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero count means destroy has already released the last reference, so handing out
            // the pointer would use freed memory.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Stops the increment from wrapping to a negative count, which would break the zero
            // test that decides when to free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh pointer cloned by the native side, not the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this is the last reference, and
                // the free happens here rather than in destroy.
                cleanable.clean()
            }
        }
    }

    // Frees the native object, if there is one.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Skips the native free entirely for objects without a native counterpart.
         */
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_gather_core_fn_free_connectionengine(ptr, status)
                // Checks the free call's status with the handler that has no custom error type, so
                // a failure here is not reported as CoreException.
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    // Asks the native library for a second handle to the same object and checks the status before
    // returning it. It must only run inside callWithPointer, so the original pointer cannot be
    // freed meanwhile.
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_connectionengine(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    companion object {
        /**
         * Opens the Connection engine for [ownerUserId] with the given identity and store.
         */
        fun open(identity: Identity, store: NativeStore, ownerUserId: String): ConnectionEngine {
            val status = UniffiRustCallStatus()
            // Identity, store and owner id are lowered to their FFI forms and passed together with
            // the status, which the native constructor fills in.
            val pointer = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_connectionengine_open(FfiConverterTypeIdentity.lower(identity),
                FfiConverterTypeNativeStore.lower(store),
                FfiConverterString.lower(ownerUserId),
                status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // The status is checked before lifting, so a failed open never wraps a pointer into a
            // ConnectionEngine.
            return FfiConverterTypeConnectionEngine.lift(pointer)
        }
        
    }



    // Sends the peer's id, public key, existing record and the caller-supplied time to the native
    // accept function, and lifts the result into a ConnectionPut. Native errors come back through
    // CoreException.ErrorHandler.
    @Throws(CoreException::class)override fun `accept`(`peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `record`: ConnectionRecordOut, `nowSecs`: kotlin.Long): ConnectionPut {
            return FfiConverterTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_accept(
        it,
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterTypeConnectionRecordOut.lower(`record`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // The only input is a phone number and time, and the native side returns a sequence that is
    // lifted to a list of ConnectionPut, possibly empty.
    @Throws(CoreException::class)override fun `autoGrantPhone`(`phone`: kotlin.String, `nowSecs`: kotlin.Long): List<ConnectionPut> {
            return FfiConverterSequenceTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_auto_grant_phone(
        it,
        FfiConverterString.lower(`phone`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    /**
     * Enqueues a [ConnectionPut] in the outbox and returns its id.
     */
    @Throws(CoreException::class)override fun `enqueue`(`put`: ConnectionPut, `nowSecs`: kotlin.Long): kotlin.Long {
            // The returned Long is the outbox id that markAttempt and markSent later take.
            return FfiConverterLong.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_enqueue(
        it,
        FfiConverterTypeConnectionPut.lower(`put`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Takes the same peer inputs as accept, plus the phone string, and returns one ConnectionPut
    // for that peer.
    @Throws(CoreException::class)override fun `grantPhone`(`peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `record`: ConnectionRecordOut, `phone`: kotlin.String, `nowSecs`: kotlin.Long): ConnectionPut {
            return FfiConverterTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_grant_phone(
        it,
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterTypeConnectionRecordOut.lower(`record`),
        FfiConverterString.lower(`phone`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    /**
     * Records a send attempt for the outbox entry [id].
     */
    @Throws(CoreException::class)override fun `markAttempt`(`id`: kotlin.Long) {
            
    // Has no return value, so the block's result is discarded. Only a failing status surfaces, as
    // CoreException.
    callWithPointer {
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_mark_attempt(
        it,
        FfiConverterLong.lower(`id`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }
    }
    

    /**
     * Marks the outbox entry [id] as sent.
     */
    @Throws(CoreException::class)override fun `markSent`(`id`: kotlin.Long) {
            
    // Works like markAttempt but calls the native mark-sent function; the id must be one returned
    // by enqueue.
    callWithPointer {
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_mark_sent(
        it,
        FfiConverterLong.lower(`id`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }
    }
    

    /**
     * The owner's own public key.
     */
    override fun `ownPublicKey`(): kotlin.ByteArray {
            // Checked with the null error handler rather than CoreException's, matching the
            // absence of @Throws on this method.
            return FfiConverterByteArray.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_own_public_key(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    value
    }
    )
    }
    

    /**
     * This user's id (the Connection owner).
     */
    override fun `ownerUserId`(): kotlin.String {
            // Also uses the null error handler; the returned string is lifted from its FFI form.
            return FfiConverterString.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_owner_user_id(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    value
    }
    )
    }
    

    /**
     * Outbox rows still awaiting transport.
     */
    @Throws(CoreException::class)override fun `pendingOutbox`(): List<ConnectionOutboxRecord> {
            // Lifts a native sequence into a list of ConnectionOutboxRecord. The ids in these rows
            // are the ones passed to markAttempt and markSent.
            return FfiConverterSequenceTypeConnectionOutboxRecord.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_pending_outbox(
        it,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Lowers seven arguments in declaration order, including the byte arrays for token hash and
    // peer proof. The native function takes them positionally, so their order here must match its
    // signature.
    @Throws(CoreException::class)override fun `prepareCoPresenceRequest`(`peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `activityId`: kotlin.String, `tokenHash`: kotlin.ByteArray, `peerProof`: kotlin.ByteArray, `provenance`: kotlin.String, `nowSecs`: kotlin.Long): ConnectionPut {
            return FfiConverterTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_prepare_co_presence_request(
        it,
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterString.lower(`activityId`),
        FfiConverterByteArray.lower(`tokenHash`),
        FfiConverterByteArray.lower(`peerProof`),
        FfiConverterString.lower(`provenance`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // A smaller form of the co-presence request: no activity, token hash or proof, only the peer,
    // provenance and time.
    @Throws(CoreException::class)override fun `prepareFaceToFaceRequest`(`peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `provenance`: kotlin.String, `nowSecs`: kotlin.Long): ConnectionPut {
            return FfiConverterTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_prepare_face_to_face_request(
        it,
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterString.lower(`provenance`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Takes only the time and returns zero or more ConnectionPut values built by the native side.
    @Throws(CoreException::class)override fun `promoteMutual`(`nowSecs`: kotlin.Long): List<ConnectionPut> {
            return FfiConverterSequenceTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_promote_mutual(
        it,
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    /**
     * Applies a record ciphertext received from elsewhere and returns the stored record.
     */
    @Throws(CoreException::class)override fun `putRemote`(`ownerUserId`: kotlin.String, `peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `ciphertext`: kotlin.ByteArray, `updatedAt`: kotlin.Long): ConnectionRecordOut {
            // Unlike the other methods, this one passes an explicit owner id, along with the
            // ciphertext and its updatedAt stamp, and returns the record as stored.
            return FfiConverterTypeConnectionRecordOut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_put_remote(
        it,
        FfiConverterString.lower(`ownerUserId`),
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterByteArray.lower(`ciphertext`),
        FfiConverterLong.lower(`updatedAt`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Returns every record the native side lists, lifted from a sequence buffer into a Kotlin
    // list.
    @Throws(CoreException::class)override fun `records`(): List<ConnectionRecordOut> {
            return FfiConverterSequenceTypeConnectionRecordOut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_records(
        it,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Takes the same arguments as accept but calls the native revoke-phone function, returning the
    // ConnectionPut it produces.
    @Throws(CoreException::class)override fun `revokePhone`(`peerUserId`: kotlin.String, `peerPublicKey`: kotlin.ByteArray, `record`: ConnectionRecordOut, `nowSecs`: kotlin.Long): ConnectionPut {
            return FfiConverterTypeConnectionPut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_revoke_phone(
        it,
        FfiConverterString.lower(`peerUserId`),
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterTypeConnectionRecordOut.lower(`record`),
        FfiConverterLong.lower(`nowSecs`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Stores the since value on the native side; syncCursor reads it back.
    @Throws(CoreException::class)override fun `setSyncCursor`(`since`: kotlin.Long) {
            
    callWithPointer {
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_set_sync_cursor(
        it,
        FfiConverterLong.lower(`since`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }
    }
    

    // Returns the stored cursor as a Long lifted from its FFI form.
    @Throws(CoreException::class)override fun `syncCursor`(): kotlin.Long {
            return FfiConverterLong.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_sync_cursor(
        it,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // The native side's boolean answer is lifted into a Kotlin Boolean, and errors come back as
    // CoreException rather than false.
    @Throws(CoreException::class)override fun `verifyIncoming`(`peerPublicKey`: kotlin.ByteArray, `record`: ConnectionRecordOut): kotlin.Boolean {
            return FfiConverterBoolean.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_verify_incoming(
        it,
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterTypeConnectionRecordOut.lower(`record`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Same argument shape and result as verifyIncoming, but it calls the face-to-face verification
    // function.
    @Throws(CoreException::class)override fun `verifyIncomingFaceToFace`(`peerPublicKey`: kotlin.ByteArray, `record`: ConnectionRecordOut): kotlin.Boolean {
            return FfiConverterBoolean.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_verify_incoming_face_to_face(
        it,
        FfiConverterByteArray.lower(`peerPublicKey`),
        FfiConverterTypeConnectionRecordOut.lower(`record`),
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

    // Lifts the native sequence into a list of ConnectionViewOut, which is empty when the native
    // side returns no entries.
    @Throws(CoreException::class)override fun `views`(): List<ConnectionViewOut> {
            return FfiConverterSequenceTypeConnectionViewOut.lift(
    callWithPointer {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_connectionengine_views(
        it,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
    }
    )
    }
    

}
