package dev.gather.core

/**
 * A connection row: both sides' records, the status, provenance and phone numbers.
 */
public data class ConnectionViewOut(
    public var `peerUserId`: String,
    public var `peerPublicKey`: kotlin.ByteArray,
    public var `myRecord`: ConnectionRecordOut?,
    public var `peerRecord`: ConnectionRecordOut?,
    public var `status`: String,
    public var `provenance`: String,
    public var `peerPhone`: String,
    public var `myPhone`: String,
    public var `myPhoneRevoked`: Boolean,
) {
    /**
     * Equality compares peerPublicKey by array identity; the empty companion exists so callers can
     * attach extensions.
     */
    public companion object
}
