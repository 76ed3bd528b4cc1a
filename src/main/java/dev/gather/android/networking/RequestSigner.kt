/*
 * Builds the signed-request headers: identity UUID, public key hex, a fresh random nonce, a Unix
 * timestamp in seconds, and a signature that Identity computes over nonce, timestamp and body.
 */
package dev.gather.android.networking

import dev.gather.core.Identity
import java.util.UUID

/** 请求签名 header 生成。 */
object RequestSigner {
    fun headers(identity: Identity, body: ByteArray): Map<String, String> {
        val nonce = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis() / 1000
        return mapOf(
            "X-Gather-UUID" to identity.uuid(),
            "X-Gather-Public-Key" to identity.publicKeyHex(),
            "X-Gather-Nonce" to nonce,
            "X-Gather-Timestamp" to timestamp.toString(),
            "X-Gather-Signature" to identity.signRequest(nonce, timestamp, body),
        )
    }
}
