/*
 * Stand-in for the registry: profiles, e-mail codes (the e-mail itself is a "[mail]" line on stdout),
 * the server directory (the seeded groups) and the connection relay. Part of StubServer.
 */
package dev.gather.stubserver

import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.JsonObject

internal class Registry(private val groups: Map<String, GroupServer>, seed: List<JsonObject>) {
    private class Profile(
        val userId: String,
        var publicKey: String,
        val username: String,
        var nickname: String,
        var email: String,
        var emailVerified: Boolean,
        var avatar: ByteArray,
    ) {
        val registeredAt = now()
        var updatedAt = registeredAt
        var phoneCiphertext = ByteArray(0)

        fun json() = obj(
            "userId" to userId, "username" to username, "nickname" to nickname, "email" to email,
            "emailVerified" to emailVerified, "publicKey" to unhex(publicKey), "avatar" to avatar,
            "registeredAt" to registeredAt, "updatedAt" to updatedAt, "phoneCiphertext" to phoneCiphertext,
        )
    }

    private class EmailChallenge(val email: String, val purpose: String, val code: String, val requester: String?) {
        val expiresAt = now() + 600
    }

    private class Connection(val owner: String, val peer: String, val ciphertext: ByteArray, val updatedAt: Long)

    private val profiles = seed.map {
        Profile(
            it.str("userId").ifBlank { UUID.randomUUID().toString() }, it.str("publicKey").lowercase(), it.str("username"),
            it.str("nickname"), it.str("email"), it.bool("emailVerified"), it.bytes("avatar"),
        )
    }.toMutableList()
    private val challenges = mutableMapOf<String, EmailChallenge>()
    private val connections = linkedMapOf<Pair<String, String>, Connection>()
    private var clock = 0L
    private val random = SecureRandom()

    fun call(method: String, c: Call): JsonObject {
        val p = c.params
        return when (method) {
            "GetProfile" -> wrap(byKey(hex(p.bytes("publicKey"))) ?: fail(404, "资料不存在"))
            "BatchGetProfiles" -> {
                val keys = p.strings("publicKeys").map { hex(unb64(it)) }.toSet()
                val ids = p.strings("userIds").toSet()
                obj("profiles" to profiles.filter { it.publicKey in keys || it.userId in ids }.map { it.json() })
            }
            "SearchServers" -> {
                val query = p.str("query").trim().lowercase()
                val found = groups.values.filter { g ->
                    g.public && listOf(g.serverId, g.name, g.description).any { query in it.lowercase() }
                }
                obj("records" to found.take(p.int("limit").takeIf { it > 0 } ?: 20).map { it.record(c.host) })
            }
            "ResolveServer" -> obj("record" to (groups[p.str("serverId")] ?: fail(404, "小组不存在")).record(c.host))
            "RegisterProfile" -> register(c.signer(), p)
            "UpdateProfile" -> {
                val profile = mine(c)
                val email = p.str("email").trim()
                if (email != profile.email) {
                    profile.email = email
                    profile.emailVerified = false
                }
                profile.nickname = p.str("nickname").trim()
                if ("phoneCiphertext" in p) profile.phoneCiphertext = p.bytes("phoneCiphertext")
                if ("avatar" in p) profile.avatar = p.bytes("avatar")
                profile.updatedAt = now()
                wrap(profile)
            }
            "RequestEmailCode" -> requestEmailCode(c)
            "VerifyEmail" -> {
                val profile = mine(c)
                val challenge = take(p, "EMAIL_CODE_PURPOSE_UPDATE")
                if (challenge.requester != profile.publicKey) fail(403, "验证码不属于当前身份")
                profile.email = challenge.email
                profile.emailVerified = true
                profile.updatedAt = now()
                wrap(profile)
            }
            "RecoverIdentity" -> {
                val newKey = c.signer()
                if (hex(p.bytes("newPublicKey")) != newKey) fail(403, "newPublicKey 与签名身份不符")
                if (byKey(newKey) != null) fail(409, "新身份已有资料")
                val email = challenges[p.str("requestId")]?.email
                val profile = profiles.firstOrNull { it.emailVerified && it.email.equals(email, true) } ?: fail(404, "资料不存在")
                take(p, "EMAIL_CODE_PURPOSE_RECOVER")
                profile.publicKey = newKey
                profile.updatedAt = now()
                wrap(profile)
            }
            "ListConnections" -> {
                val me = mine(c).userId
                val since = p.long("since")
                obj(
                    "records" to connections.values.filter { (it.owner == me || it.peer == me) && it.updatedAt > since }.map {
                        obj("ownerUserId" to it.owner, "peerUserId" to it.peer, "ciphertext" to it.ciphertext, "updatedAt" to it.updatedAt)
                    },
                )
            }
            "PutConnection" -> {
                val me = mine(c).userId
                val peer = p.str("peerUserId")
                if (profiles.none { it.userId == peer }) fail(404, "对方资料不存在")
                // updatedAt only grows, so a cursor taken from the last record never skips a later put.
                clock = maxOf(clock + 1, now())
                connections[me to peer] = Connection(me, peer, p.bytes("ciphertext"), clock)
                obj()
            }
            else -> fail(404, "未知方法 $method")
        }
    }

    private fun register(key: String, p: JsonObject): JsonObject {
        // 409 only for "this key already has a profile": the app then reads it with GetProfile.
        if (byKey(key) != null) fail(409, "该身份已注册")
        val username = p.str("username").trim()
        if (!Regex("[A-Za-z0-9_]{2,32}").matches(username)) fail(400, "用户名须为 2–32 位字母、数字或下划线")
        if (profiles.any { it.username.equals(username, true) }) fail(400, "用户名已被占用")
        val profile = Profile(UUID.randomUUID().toString(), key, username, p.str("nickname").trim(), p.str("email").trim(), false, p.bytes("avatar"))
        profiles += profile
        return wrap(profile)
    }

    private fun requestEmailCode(c: Call): JsonObject {
        val email = c.params.str("email").trim()
        if (email.isEmpty()) fail(400, "邮箱为空")
        val purpose = c.params.str("purpose")
        val requester = when (purpose) {
            "EMAIL_CODE_PURPOSE_UPDATE" -> mine(c).publicKey
            // Recovery goes only to an address some profile has verified.
            "EMAIL_CODE_PURPOSE_RECOVER" ->
                if (profiles.none { it.emailVerified && it.email.equals(email, true) }) fail(404, "该邮箱未绑定已验证的资料") else null
            else -> fail(400, "未知用途 $purpose")
        }
        val requestId = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        challenges[requestId] = EmailChallenge(email, purpose, code, requester)
        println("[mail] To: $email  Gather 验证码：$code（10 分钟内有效） purpose=$purpose requestId=$requestId")
        return obj("requestId" to requestId, "devCode" to code)
    }

    /** The challenge for requestId and code, removed once used; wrong codes may be retried until it expires. */
    private fun take(p: JsonObject, purpose: String): EmailChallenge {
        val requestId = p.str("requestId")
        val challenge = challenges[requestId]?.takeIf { it.purpose == purpose } ?: fail(404, "验证请求不存在")
        if (challenge.expiresAt < now()) fail(400, "验证码已过期")
        if (challenge.code != p.str("code").trim()) fail(400, "验证码不正确")
        challenges.remove(requestId)
        return challenge
    }

    private fun byKey(key: String) = profiles.firstOrNull { it.publicKey == key }

    private fun mine(c: Call) = byKey(c.signer()) ?: fail(404, "资料不存在")

    private fun wrap(profile: Profile) = obj("profile" to profile.json())
}
