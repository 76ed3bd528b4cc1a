package dev.gather.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeSecureStore: FfiConverter<SecureStore, Pointer> {
    internal val handleMap = UniffiHandleMap<SecureStore>()

    // The Kotlin object is kept in the handle map; its handle is passed as the pointer value
    override fun lower(value: SecureStore): Pointer {
        return Pointer(handleMap.insert(value))
    }

    /**
     * handleMap is not consulted here. The incoming value is wrapped directly as a
     * SecureStoreImpl.
     */
    override fun lift(value: Pointer): SecureStore {
        return SecureStoreImpl(value)
    }

    override fun read(buf: ByteBuffer): SecureStore {
        return lift(Pointer(buf.getLong()))
    }

     /**
      * The handle is written with putLong, so it always takes 8 bytes.
      */
     override fun allocationSize(value: SecureStore) = 8UL

     override fun write(value: SecureStore, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
