/*
 * Wraps a native discussion-engine handle, held as a JNA Pointer, and exposes its operations as
 * Kotlin methods. Every method goes through callWithPointer, lowers its arguments with the
 * FfiConverter types, calls the native function with a fresh UniffiRustCallStatus, checks that
 * status and lifts the result back. callCounter works as a reference count. It starts at 1 for the
 * owner, each call adds one while it runs, and destroy removes the owner's share. The handle is
 * freed through cleanable only once destroy has run and no call is in flight.
 */
package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("NAME_SHADOWING")
open class DiscussionEngine: Disposable, AutoCloseable, DiscussionEngineInterface
{
    // Null only for instances built with the NoPointer constructor.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable
    // Lets the owner's single count be released at most once, however often destroy or close is
    // called.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1, the owner's share. Once it reaches 0 the handle is freed and callWithPointer
    // refuses every later call.
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The handle is released through this registration: destroy and callWithPointer call
        // cleanable.clean() when the count drops to zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     * @param noPointer Placeholder value that selects this constructor.
     */
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer is null here, so the registered action finds nothing to free.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    companion object {

        /**
         * The status is checked before the returned pointer reaches lift, so a native error raises
         * CoreException and no engine wraps the pointer.
         */
        @Throws(CoreException::class)
        fun `open`(`identity`: Identity, `serverId`: kotlin.String, `threadId`: kotlin.String, `store`: NativeStore, `isOrganizer`: kotlin.Boolean): DiscussionEngine =
            FfiConverterTypeDiscussionEngine.lift(
                run {
                    val _status = UniffiRustCallStatus()
                    val ptr = UniffiLib.INSTANCE.uniffi_gather_core_fn_constructor_discussionengine_open(
                        FfiConverterTypeIdentity.lower(`identity`),
                        FfiConverterString.lower(`serverId`),
                        FfiConverterString.lower(`threadId`),
                        FfiConverterTypeNativeStore.lower(`store`),
                        FfiConverterBoolean.lower(`isOrganizer`),
                        _status,
                    )
                    uniffiCheckCallStatus(CoreException, _status)
                    ptr
                }
            )

    }

    @Synchronized
    override fun close() {
            // Delegates to destroy, so use-blocks and explicit destroy share the same once-only
            // release.
            destroy()
    }

    override fun destroy() {
        // Only the first caller gets past compareAndSet; later calls do nothing.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs only when no call is in flight; otherwise the last finishing call in
                // callWithPointer performs the clean.
                cleanable.clean()
            }
        }
    }

    // Pins the handle while block runs. The loop raises the count by one unless it is 0 (already
    // freed) or at Long.MAX_VALUE, and retries if another thread changed it in between. Example:
    // with the owner alive and one call running the count is 2; this call makes it 3 and returns
    // it to 2 afterward.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses rather than let the increment wrap the count to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // block receives the result of uniffiClonePointer, not the stored pointer itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this decrement is the one that
                // reaches 0, so the free happens here.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, as in the NoPointer case, skips the free.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_gather_core_fn_free_discussionengine(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // The !! throws NullPointerException on an instance built with NoPointer.
        val cloned = UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_discussionengine(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    // In every failable method, an error status raises CoreException inside callWithPointer, whose
    // finally block still releases the call's count.
    @Throws(CoreException::class)
    override fun `bootstrap`(): List<DiscussionOutbound> =
        FfiConverterSequenceTypeDiscussionOutbound.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_bootstrap(
                    it,
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    @Throws(CoreException::class)
    override fun `exportKeyPackage`(): kotlin.ByteArray =
        FfiConverterByteArray.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_export_key_package(
                    it,
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    // Both byte arrays are lowered in parameter order, keyPackage then recipient, and the result
    // is lifted into a list.
    @Throws(CoreException::class)
    override fun `invite`(`keyPackage`: kotlin.ByteArray, `recipient`: kotlin.ByteArray): List<DiscussionOutbound> =
        FfiConverterSequenceTypeDiscussionOutbound.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_invite(
                    it,
                    FfiConverterByteArray.lower(`keyPackage`),FfiConverterByteArray.lower(`recipient`),
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    // Declares no @Throws because the status is checked with the null error handler rather than
    // CoreException.
    override fun `ownPublicKey`(): kotlin.ByteArray =
        FfiConverterByteArray.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_own_public_key(
                    it,
                    _status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                value
            }
        )

    // sentAt is passed as a Long alongside the raw frame and sender key, and the result is one
    // DiscussionInbound.
    @Throws(CoreException::class)
    override fun `receive`(`frameBytes`: kotlin.ByteArray, `senderPublicKey`: kotlin.ByteArray, `sentAt`: kotlin.Long): DiscussionInbound =
        FfiConverterTypeDiscussionInbound.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_receive(
                    it,
                    FfiConverterByteArray.lower(`frameBytes`),FfiConverterByteArray.lower(`senderPublicKey`),
                    FfiConverterLong.lower(`sentAt`),
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    @Throws(CoreException::class)
    override fun `reset`() =
        callWithPointer {
            val _status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_reset(
                it,
                _status)
            uniffiCheckCallStatus(CoreException, _status)
            // Returns Unit explicitly, since the native reset call yields no value to lift.
            Unit
        }

    // Yields a single DiscussionOutbound, unlike bootstrap and invite, which return lists.
    @Throws(CoreException::class)
    override fun `sendMedia`(`text`: kotlin.String, `media`: List<DiscussionMedia>): DiscussionOutbound =
        FfiConverterTypeDiscussionOutbound.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_send_media(
                    it,
                    FfiConverterString.lower(`text`),FfiConverterSequenceTypeDiscussionMedia.lower(`media`),
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    @Throws(CoreException::class)
    override fun `sendText`(`text`: kotlin.String): DiscussionOutbound =
        FfiConverterTypeDiscussionOutbound.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_send_text(
                    it,
                    FfiConverterString.lower(`text`),
                    _status)
                uniffiCheckCallStatus(CoreException, _status)
                value
            }
        )

    // Follows the same non-throwing status check as ownPublicKey.
    override fun `status`(): DiscussionStatus =
        FfiConverterTypeDiscussionStatus.lift(
            callWithPointer {
                val _status = UniffiRustCallStatus()
                val value = UniffiLib.INSTANCE.uniffi_gather_core_fn_method_discussionengine_status(
                    it,
                    _status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                value
            }
        )

}
