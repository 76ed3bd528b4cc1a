package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.model.AdminLoginResultDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.model.profile
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

class AppSession(
    private val environment: AppEnvironment,
) {
    private val transport = OkHttpRpcTransport()
    private val registryClient = RegistryClient(transport)
    private val profileCache = ProfileCache(environment)

    suspend fun refreshProfile() {
        // Without an identity nothing changes and nothing is persisted.
        val ident = identity ?: return
        // Taken before the call so the not-found branch can remove the cache entry under this key.
        val pubHex = ident.publicKeyHex()
        try {
            val resp = registryClient.call(
                "GetProfile",
                buildJsonObject { put("publicKey", JsonPrimitive(exportPublicKey(ident).toByteString().base64())) },
            )
            val item = profile(resp) ?: throw RpcError("GetProfile", -1, "资料响应格式不正确")
            applyProfile(item)
            startupState = StartupState.Tabs
            lastError = null
        } catch (error: CancellationException) {
            // Cancellation must propagate to the caller.
            throw error
        } catch (error: RpcError) {
            // A not-found profile is not an error: the cached entry for this key is dropped, and
            // the user goes to profile creation, or straight to tabs if registration was skipped.
            if (error.isNotFound) {
                profileCache.removeByPublicKey(pubHex)
                profile = null
                startupState = if (registrationSkipped) StartupState.Tabs else StartupState.NeedsProfile
                lastError = null
            } else {
                lastError = error.userMessage
                // With a profile already loaded, other failures only set lastError so the current
                // screen stays; the error state is shown only when there is nothing to display.
                if (profile == null) {
                    startupState = StartupState.Error(error.userMessage)
                }
            }
        } catch (error: Exception) {
            lastError = userFacing(error)
            if (profile == null) {
                startupState = StartupState.Error(lastError ?: "资料加载失败")
            }
        }
        // Runs after success and after every caught failure, so the state set above is always
        // saved; cancellation skips it.
        persist()
    }

    suspend fun previewInvite(text: String): Pair<InviteLinkDto, ServerInfoDto> {
        val link = InviteLinkDto.parse(text) ?: throw RpcError("InviteLink", 400, "链接缺少 server / invite")
        if (environment.fixture) {
            return link to FixtureData.serverInfo
        }
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        val client = ServerClient(endpoint, transport)
        // The handshake result is unused; it only has to complete before server info is requested.
        client.call(
            "Handshake",
            buildJsonObject {
                put("clientVersion", JsonPrimitive("0.1.0"))
                put("protocolVersion", JsonPrimitive(1))
            },
        )
        return link to serverInfo(client, link.serverId)
    }

    suspend fun previewServer(serverId: String, endpoint: String): Pair<ServerInfoDto, String> {
        if (environment.fixture) {
            return FixtureData.serverInfo to endpoint
        }
        val resolved = resolveEndpoint(serverId, endpoint)
        val client = ServerClient(resolved, transport)
        client.call(
            "Handshake",
            buildJsonObject {
                put("clientVersion", JsonPrimitive("0.1.0"))
                put("protocolVersion", JsonPrimitive(1))
            },
        )
        // The resolved endpoint is returned so the caller keeps the address actually contacted.
        return serverInfo(client, serverId) to resolved
    }

    suspend fun confirmAdminLogin(payload: AdminLoginDto): AdminLoginResultDto {
        val ident = identity ?: throw RpcError("ConfirmAdminLogin", 401, "尚未创建身份")
        // A blank endpoint in the payload falls back to resolving by server id alone.
        val endpoint = payload.endpoint.ifBlank { resolveEndpoint(payload.serverId, "") }
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "ConfirmAdminLogin",
            buildJsonObject {
                put("serverId", JsonPrimitive(payload.serverId))
                put("challengeId", JsonPrimitive(payload.challengeId))
                put("devicePublicKey", JsonPrimitive(payload.devicePublicKey))
                put("label", JsonPrimitive(payload.label))
                put("origin", JsonPrimitive(payload.origin))
            },
            ident,
        ) as JsonObject
        // Missing or mistyped fields become 0, empty strings or an empty key instead of throwing.
        val device = result["device"] as? JsonObject
        return AdminLoginResultDto(
            (result["actorRole"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            (device?.get("deviceId") as? JsonPrimitive)?.content ?: "",
            (device?.get("publicKey") as? JsonPrimitive)?.content
                ?.decodeBase64()
                ?.toByteArray()
                ?: ByteArray(0),
            (device?.get("label") as? JsonPrimitive)?.content ?: "",
        )
    }

}
