package dev.gather.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Secure storage capability backed by a Rust object.
 */
open class SecureStoreImpl: Disposable, AutoCloseable, SecureStore
{

    // The clean action captures only the pointer, so this object can still be collected.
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

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference; reaching 0 frees the pointer through clean().
    private val callCounter = AtomicLong(1)

    // Only the first call has any effect. If a call is in flight, the last call to finish frees
    // the pointer.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Each call holds a count while it runs, so destroy() during the call waits to free the
    // pointer.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops at Long.MAX_VALUE so the counter cannot wrap to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets the pointer from uniffiClonePointer, not the stored field.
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
            // The pointer is null for objects built with NoPointer, so nothing is freed.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_gather_core_fn_free_securestore(ptr, status)
                }
            }
        }
    }

    // Throws NullPointerException on objects built with NoPointer.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_gather_core_fn_clone_securestore(pointer!!, status)
        }
    }

    override fun `save`(`key`: kotlin.String, `data`: kotlin.ByteArray) =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_securestore_save(it, FfiConverterString.lower(`key`), FfiConverterByteArray.lower(`data`),
    
    _status); }
    }
    override fun `load`(`key`: kotlin.String): kotlin.ByteArray? =
    FfiConverterOptionalByteArray.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_securestore_load(it, FfiConverterString.lower(`key`),
    
    _status); }
    }
    )
    override fun `delete`(`key`: kotlin.String) =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_method_securestore_delete(it, FfiConverterString.lower(`key`),
    
    _status); }
    }

    companion object
}
