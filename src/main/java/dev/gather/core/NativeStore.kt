/*
 * Wraps a handle to a native store object and forwards each store operation across the FFI
 * boundary. Every public method borrows the handle through callWithPointer, lowers its Kotlin
 * arguments, calls the matching UniffiLib function with a fresh status, checks that status
 * (turning native errors into CoreException) and lifts the result back into Kotlin types. A shared
 * call counter that starts at 1 keeps the native object alive while calls are in flight. destroy
 * or close drops that initial count, and whichever decrement reaches zero runs the cleanable,
 * which frees the native object. Instances come from the companion open(path, key).
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class NativeStore :
    Disposable,
    AutoCloseable,
    NativeStoreInterface
{

    // Takes ownership of the given handle and registers a clean action with the shared cleaner, so
    // the native object is freed when this wrapper becomes unreachable, even if close is never
    // called.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Null only for objects built with the noPointer constructor; uniffiClonePointer dereferences
    // it with !!, so any store method called on such an object throws NullPointerException.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // 1 means alive and idle, each in-flight call adds 1, and 0 means the native object has been
    // freed. Example: during one call the counter is 2; if destroy runs then, it drops to 1, and
    // that call's finally block takes it to 0 and frees the object.
    private val callCounter: AtomicLong = AtomicLong(1)

    // The flag makes repeated calls no-ops. If calls are still running, the decrement does not
    // reach zero here, and freeing is left to the last call to finish.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the object be used in a use block; @Synchronized serializes concurrent close calls,
    // while destroy's flag already stops a second release.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // The retry loop refuses to start a call once the counter is 0 (already freed) or at
    // Long.MAX_VALUE (incrementing would wrap). Being inline, the block's return value, or its
    // exception, passes straight through after the finally step.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives the pointer returned by the native clone function rather than the
            // stored field.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaches zero only if destroy ran while this call was in flight, so in that case
                // the free happens here instead of in destroy.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Does nothing for a null pointer (the noPointer case); otherwise calls the native free
         * function and checks its status with the null error handler.
         */
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_gather_core_fn_free_nativestore(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    // Does not touch callCounter itself; callers rely on callWithPointer to keep the object from
    // being freed while the clone is made.
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val result = UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_nativestore(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    
    // The no-result methods share one shape: a fresh status per call, the borrowed pointer `it`,
    // then a check with CoreException.ErrorHandler, which throws CoreException when the native
    // side reports an error.
    @Throws(CoreException::class)override fun `clearDiscussionState`() =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_clear_discussion_state(
        it, _status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    @Throws(CoreException::class)override fun `kvDelete`(`key`: kotlin.String) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_kv_delete(it,
        FfiConverterString.lower(`key`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    // The raw result is lifted outside callWithPointer, so the conversion to an optional byte
    // array runs after the call count has been released; null comes back when the native side
    // returns no value.
    @Throws(CoreException::class)override fun `kvGet`(`key`: kotlin.String): kotlin.ByteArray? =
    FfiConverterOptionalByteArray.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_kv_get(it,
        FfiConverterString.lower(`key`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    @Throws(CoreException::class)override fun `kvPut`(`key`: kotlin.String, `value`: kotlin.ByteArray) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_kv_put(it,
        FfiConverterString.lower(`key`),FfiConverterByteArray.lower(`value`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    // Same shape as kvGet, but the optional payload is decoded into an ActivityRecord.
    @Throws(CoreException::class)override fun `loadActivity`(`activityId`: kotlin.String): ActivityRecord? =
    FfiConverterOptionalTypeActivityRecord.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_load_activity(it,
        FfiConverterString.lower(`activityId`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    // The native result is decoded as a sequence, so an activity with no check-ins gives an empty
    // list, not null.
    @Throws(CoreException::class)override fun `loadCheckins`(`activityId`: kotlin.String): List<CheckInRecord> =
    FfiConverterSequenceTypeCheckInRecord.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_load_checkins(it,
        FfiConverterString.lower(`activityId`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    @Throws(CoreException::class)override fun `loadCredentials`(`activityId`: kotlin.String): List<CredentialRecord> =
    FfiConverterSequenceTypeCredentialRecord.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_load_credentials(it,
        FfiConverterString.lower(`activityId`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    // Group state is keyed by raw bytes rather than a string, and both key and value pass through
    // the byte-array converter.
    @Throws(CoreException::class)override fun `loadGroupState`(`groupId`: kotlin.ByteArray): kotlin.ByteArray? =
    FfiConverterOptionalByteArray.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_load_group_state(it,
        FfiConverterByteArray.lower(`groupId`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    // The check-in is identified by the pair of activity id and user public key bytes.
    @Throws(CoreException::class)override fun `markCheckinSynced`(`activityId`: kotlin.String, `userPublicKey`: kotlin.ByteArray) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_mark_checkin_synced(it,
        FfiConverterString.lower(`activityId`),FfiConverterByteArray.lower(`userPublicKey`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    // Stores kind, activity id and payload together and returns the native Long through
    // FfiConverterLong.lift; outboxMarkDone takes an id of the same Long type.
    @Throws(CoreException::class)override fun `outboxEnqueue`(`kind`: kotlin.String, `activityId`: kotlin.String, `payload`: kotlin.ByteArray): kotlin.Long =
    FfiConverterLong.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_outbox_enqueue(it,
        FfiConverterString.lower(`kind`),FfiConverterString.lower(`activityId`),FfiConverterByteArray.lower(`payload`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    // Takes no arguments besides the handle and returns every outbox record the native side
    // reports, as a list.
    @Throws(CoreException::class)override fun `outboxList`(): List<OutboxOpRecord> =
    FfiConverterSequenceTypeOutboxOpRecord.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_outbox_list(it,_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    @Throws(CoreException::class)override fun `outboxMarkDone`(`id`: kotlin.Long) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_outbox_mark_done(it,
        FfiConverterLong.lower(`id`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    // Unlike the other save methods, this one returns a Boolean from the native side; its meaning
    // is not set in this class.
    @Throws(CoreException::class)override fun `saveCheckin`(`c`: CheckInRecord): kotlin.Boolean =
    FfiConverterBoolean.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_save_checkin(it,
        FfiConverterTypeCheckInRecord.lower(`c`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    _result
    }
    )
    
    
    @Throws(CoreException::class)override fun `saveCredential`(`activityId`: kotlin.String, `c`: CredentialRecord) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_save_credential(it,
        FfiConverterString.lower(`activityId`),FfiConverterTypeCredentialRecord.lower(`c`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    @Throws(CoreException::class)override fun `saveGroupState`(`groupId`: kotlin.ByteArray, `state`: kotlin.ByteArray) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_save_group_state(it,
        FfiConverterByteArray.lower(`groupId`),FfiConverterByteArray.lower(`state`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    
    @Throws(CoreException::class)override fun `upsertActivity`(`a`: ActivityRecord) =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_nativestore_upsert_activity(it,
        FfiConverterTypeActivityRecord.lower(`a`),_status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
    }
    
    

    companion object {
        
        /**
         * If the native constructor reports an error, the status check throws before any wrapper
         * exists, so there is nothing to free. On success the returned pointer is lifted into a
         * NativeStore whose counter starts at 1.
         */
        @Throws(CoreException::class)
        fun `open`(`path`: kotlin.String, `key`: kotlin.ByteArray): NativeStore {
            val _status = UniffiRustCallStatus()
            val _pointer = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_nativestore_open(
        FfiConverterString.lower(`path`),FfiConverterByteArray.lower(`key`),_status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
            return FfiConverterTypeNativeStore.lift(_pointer)
        }
        

    }
    

}
