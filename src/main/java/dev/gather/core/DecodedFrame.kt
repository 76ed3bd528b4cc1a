package dev.gather.core

/** A decoded frame: its type, optional recipient and payload. */
public data class DecodedFrame(
    public var `frameType`: kotlin.UByte,
    public var `recipient`: kotlin.ByteArray?,
    public var `payload`: kotlin.ByteArray,
) {
    /**
     * recipient may be null; both array fields compare by identity in equals.
     */
    public companion object
}
