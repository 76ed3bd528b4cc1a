/*
 * JNA callback type that takes one Long handle and may throw InternalException.
 */
package dev.gather.core

internal interface UniffiCallbackInterfaceFree: com.sun.jna.Callback {
    @Throws(InternalException::class)
    public fun callback(`handle`: kotlin.Long ): Unit
    
}
