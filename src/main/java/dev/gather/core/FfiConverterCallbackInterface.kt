/*
 * Maps callback objects to Long handles so they can cross the boundary as plain numbers: lower and
 * write insert an object into handleMap, lift and read look it up, drop removes it.
 */
package dev.gather.core

import java.nio.ByteBuffer

public abstract class FfiConverterCallbackInterface<CallbackInterface: Any> :
    FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    internal fun drop(handle: Long) {
        handleMap.remove(handle)
    }

    override fun lift(value: Long): CallbackInterface = handleMap.get(value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    override fun allocationSize(value: CallbackInterface) = 8UL

    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
