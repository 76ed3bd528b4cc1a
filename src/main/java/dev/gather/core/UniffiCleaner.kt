package dev.gather.core

/** The cleaner interface for Object finalization code to run.
 *
 * The cleaner registers objects and returns cleanables.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * cleanUpTask should not reference value, or value may never be collected.
     */
    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}
