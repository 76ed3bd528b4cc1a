package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An MLS group handle.
 * 
 * Represents membership in an MLS group for end-to-end encryption.
 *
 * @suppress
 */
open class MlsGroup: Disposable, AutoCloseable, MlsGroupInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner frees the handle if this object becomes unreachable before destroy() is
        // called. The action holds only the pointer, so it never keeps this object reachable.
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
        // The pointer is still null at this point, so the registered action's run() does nothing.
        // Registering it anyway keeps cleanable non-null for destroy().
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 because the object holds one count of its own, dropped only by destroy(); each
    // running call adds one more. The native handle is freed when the count reaches 0. Example: 1,
    // then 2 during a call, 1 after destroy(), and 0 when that call's finally runs.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch runs only when no call is in flight. Otherwise the last finishing
                // call's decrement frees the handle.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // This works with use {}. Repeated or concurrent close calls free the handle at most once,
        // because destroy() lets only the first caller through its compareAndSet.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the handle has been or is being freed, so it must not be raised back to
            // 1.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuse here instead of letting the count wrap past Long.MAX_VALUE into negative
            // values.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets the pointer returned by the clone call, not the stored one.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // The pointer is null for instances built with NoPointer, which have nothing to free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_gather_core_fn_free_mlsgroup(ptr, status)
                }
            }
        }
    }
    
    // This throws NullPointerException on a NoPointer instance, because pointer is null there.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_mlsgroup(pointer!!, status)
        }
    }

    companion object {
        /**
         * Create a new MLS group as the first member (creator).
         */
        @Throws(CoreException::class)
        fun create(`groupId`: kotlin.ByteArray, `identity`: Identity): MlsGroup {
            // Native failures reported through the status become CoreException through
            // CoreException.ErrorHandler.
            return FfiConverterTypeMlsGroup.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_mlsgroup_create(
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterTypeIdentity.lower(`identity`),
                    _status
                )
            })
        }
        
        /**
         * Resume an MLS group from exported state.
         */
        @Throws(CoreException::class)
        fun importState(`identity`: Identity, `groupId`: kotlin.ByteArray, `state`: kotlin.ByteArray): MlsGroup {
            return FfiConverterTypeMlsGroup.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_mlsgroup_import_state(
                    FfiConverterTypeIdentity.lower(`identity`),
                    FfiConverterByteArray.lower(`groupId`),
                    FfiConverterByteArray.lower(`state`),
                    _status
                )
            })
        }
        
        /**
         * Create a group handle for a new member.
         */
        @Throws(CoreException::class)
        fun newMember(`identity`: Identity): MlsGroup {
            return FfiConverterTypeMlsGroup.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_mlsgroup_new_member(
                    FfiConverterTypeIdentity.lower(`identity`),
                    _status
                )
            })
        }
        
    }

    /**
     * Decrypt a message from another group member.
     * Returns the plaintext bytes.
     */
    @Throws(CoreException::class)override fun `decrypt`(`ciphertext`: kotlin.ByteArray): kotlin.ByteArray =
        callWithPointer {
            // The ciphertext is lowered inside callWithPointer, so the count stays raised while it
            // converts. A CoreException raised here still passes through the finally block that
            // lowers the count.
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_decrypt(
                    it,
                    FfiConverterByteArray.lower(`ciphertext`),
                    _status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    
    /**
     * Encrypt a message for the group.
     * Returns the ciphertext bytes.
     */
    @Throws(CoreException::class)override fun `encrypt`(`plaintext`: kotlin.ByteArray): kotlin.ByteArray =
        callWithPointer {
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_encrypt(
                    it,
                    FfiConverterByteArray.lower(`plaintext`),
                    _status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    
    /**
     * Export this member's serialized KeyPackage.
     */
    @Throws(CoreException::class)override fun `exportKeyPackage`(): kotlin.ByteArray =
        callWithPointer {
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_export_key_package(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    
    /**
     * Export state for persistence.
     */
    @Throws(CoreException::class)override fun `exportState`(): kotlin.ByteArray =
        callWithPointer {
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_export_state(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    
    /**
     * Invite a new member to the group.
     * Returns InviteOutput with commits and welcome.
     */
    @Throws(CoreException::class)override fun `inviteMember`(`keyPackage`: kotlin.ByteArray): InviteOutput =
        callWithPointer {
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_invite_member(
                    it,
                    FfiConverterByteArray.lower(`keyPackage`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeInviteOutput.lift(it)
        }
    
    
    /**
     * Check if the group is active (not evicted or marked for pruning).
     * Returns true if the group is active and can send/receive messages.
     */
    override fun `isActive`(): Boolean =
        callWithPointer {
            // Native errors here go through uniffiRustCall without CoreException.ErrorHandler, so
            // this method declares no CoreException.
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_is_active(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    
    /**
     * Join a group from a Welcome message.
     */
    @Throws(CoreException::class)override fun `joinGroup`(`welcome`: kotlin.ByteArray) =
        callWithPointer {
            // No result is lifted, so success shows only as the absence of a CoreException.
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_join_group(
                    it,
                    FfiConverterByteArray.lower(`welcome`),
                    _status
                )
            }
        }
    
    
    /**
     * Get the current member list (one per tree leaf; joined |>| evicted).
     */
    override fun `memberPublicKeys`(): List<kotlin.ByteArray> =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_member_public_keys(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterSequenceByteArray.lift(it)
        }
    
    
    /**
     * Get own public key (for reliable self-echo detection).
     */
    override fun `ownPublicKey`(): kotlin.ByteArray =
        callWithPointer {
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_own_public_key(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    
    /**
     * Process an incoming handshake (commit).
     */
    @Throws(CoreException::class)override fun `processHandshake`(`commit`: kotlin.ByteArray) =
        callWithPointer {
            // Like joinGroup, this returns nothing, and a failure surfaces only as a thrown
            // CoreException.
            uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
                UniffiLib.INSTANCE.uniffi_gather_core_fn_method_mlsgroup_process_handshake(
                    it,
                    FfiConverterByteArray.lower(`commit`),
                    _status
                )
            }
        }
    
    

    
}
