package dev.gather.android.session

import dev.gather.android.model.EmailChallengeDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.emailChallenge
import dev.gather.android.model.membership
import dev.gather.android.model.profile
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppSession(
    private val transport: OkHttpRpcTransport,
    registryEndpoint: String,
) {
    private val registryClient = RegistryClient(registryEndpoint, transport)

    suspend fun refreshPendingJoins(): Boolean {
        val id = identity ?: return false
        if (pendingJoins.isEmpty()) return false
        var changed = false
        // Iterate over a snapshot, because pendingJoins is reassigned inside the loop whenever an
        // entry is settled.
        for (pending in pendingJoins.toList()) {
            try {
                val endpoint = pending.endpoint.ifBlank { resolveEndpoint(pending.serverId, "") }
                val client = ServerClient(endpoint, transport)
                val body = buildJsonObject { put("serverId", pending.serverId) }
                val result = client.call("GetMembership", body, id)
                // An unreadable membership keeps the entry pending for the next refresh.
                val membership = membership(result) ?: continue
                if (membership.isActive) {
                    // A failing server-info call must not block the join; name then falls back to
                    // the pending name and description to empty.
                    val info = runCatching { serverInfo(client, pending.serverId) }.getOrNull()
                    // joinedAt is in whole seconds, e.g. 1_700_000_123_456 ms becomes
                    // 1_700_000_123.
                    upsertServer(
                        ServerContextDto(
                            serverId = pending.serverId,
                            endpoint = endpoint,
                            name = info?.name?.takeIf { it.isNotBlank() } ?: pending.name,
                            description = info?.description.orEmpty(),
                            myRole = membership.role,
                            myState = membership.state,
                            joinedAt = System.currentTimeMillis() / 1000,
                            invitePolicy = info?.invitePolicy,
                        ),
                    )
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                } else if (membership.isRejected) {
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                }
            } catch (error: CancellationException) {
                // Rethrow cancellation so the catch-all below cannot swallow it and leave the
                // coroutine running after it was cancelled.
                throw error
            } catch (e: RpcError) {
                // A not-found answer means the request no longer exists on the server, so the
                // pending entry is dropped.
                if (e.isNotFound()) {
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                }
                // 其它错误（网络等）保留待处理申请，等待下次刷新
            } catch (_: Exception) {
                // 解码异常等：保留待处理申请
            }
        }
        // Persist only when something was added or removed, and once per refresh rather than per
        // entry.
        if (changed) persist()
        return changed
    }

    suspend fun requestEmailCode(email: String, purpose: String): EmailChallengeDto {
        val address = email.trim()
        // A blank address is rejected before any network call.
        if (address.isEmpty()) throw RpcError("RequestEmailCode", 400, "邮箱为空")
        val body = buildJsonObject {
            put("email", address)
            put("purpose", purpose)
        }
        // 仅 UPDATE 用途携带身份签名。
        val signer = if (purpose == "EMAIL_CODE_PURPOSE_UPDATE") identity else null
        val result = registryClient.call("RequestEmailCode", body, signer)
        return emailChallenge(result)
            ?: throw RpcError("RequestEmailCode", -1, "验证码响应格式不正确")
    }

    suspend fun verifyEmail(requestId: String, code: String): GlobalProfileDto {
        val signer = identity ?: throw RpcError("VerifyEmail", 401, "尚未创建身份")
        val body = buildJsonObject {
            put("requestId", requestId)
            put("code", code.trim())
        }
        val result = registryClient.call("VerifyEmail", body, signer)
        val dto = profile(result) ?: throw RpcError("VerifyEmail", -1, "资料响应格式不正确")
        applyProfile(dto)
        persist()
        return dto
    }

}
