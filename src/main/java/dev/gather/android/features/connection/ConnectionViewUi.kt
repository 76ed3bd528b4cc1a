/*
 * Pairs a raw connection view with an optional global profile and exposes status and display
 * fields, falling back from profile to raw data. Every property is recomputed from the two held
 * values on each access.
 */
package dev.gather.android.features.connection

import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.toHex
import dev.gather.core.ConnectionRecordOut
import dev.gather.core.ConnectionViewOut

data class ConnectionViewUi(val raw: ConnectionViewOut, val profile: GlobalProfileDto?) {
    val peerUserId: String get() = raw.peerUserId
    /**
     * Uses the raw key unless it is empty, then the profile's key, else an empty array;
     * publicKeyHex encodes whichever wins.
     */
    val peerPublicKey: ByteArray get() = raw.peerPublicKey.takeIf { it.isNotEmpty() } ?: profile?.publicKey ?: ByteArray(0)
    val peerRecord: ConnectionRecordOut? get() = raw.peerRecord
    val myRecord: ConnectionRecordOut? get() = raw.myRecord
    val status: ConnectionStatus get() = ConnectionStatus.from(raw.status)
    val provenance: String get() = raw.provenance
    val peerPhone: String get() = raw.peerPhone
    val myPhone: String get() = raw.myPhone
    val myPhoneRevoked: Boolean get() = raw.myPhoneRevoked
    /**
     * A missing profile or a blank name shows the peer user id instead.
     */
    val displayName: String get() = profile?.displayName?.takeIf(String::isNotBlank) ?: peerUserId
    val username: String get() = profile?.username ?: ""
    val avatar: ByteArray get() = profile?.avatar ?: ByteArray(0)
    val publicKeyHex: String get() = peerPublicKey.toHex()
}
