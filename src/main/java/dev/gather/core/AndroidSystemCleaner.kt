/*
 * Registers cleanup tasks on Android's shared system Cleaner and wraps each returned handle for
 * UniffiCleaner callers.
 */
package dev.gather.core

internal class AndroidSystemCleaner : UniffiCleaner {
    val cleaner: java.lang.ref.Cleaner = android.system.SystemCleaner.cleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        AndroidSystemCleanable(cleaner.register(value, cleanUpTask))
}
