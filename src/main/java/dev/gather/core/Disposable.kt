package dev.gather.core

/**
 * Objects that hold a native handle release it through destroy().
 */
interface Disposable {
    fun destroy()
}
