/*
 * Forwards registry calls to RpcClient unchanged, and signs them only when a signer identity is
 * passed.
 */
package dev.gather.android.networking

import dev.gather.core.Identity
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class RegistryClient(private val rpc: RpcClient) {
    suspend fun call(
        method: String,
        request: JsonObject = buildJsonObject { },
        signer: Identity? = null,
    ): JsonObject = rpc.call(method, request, signer)
}
