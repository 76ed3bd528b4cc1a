/*
 * Adapts a java.lang.ref.Cleaner handle to UniffiCleaner.Cleanable by delegating clean().
 */
package dev.gather.core

internal class AndroidSystemCleanable(
    private val cleanable: java.lang.ref.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
