package dev.gather.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.ByteBuffer

// MlsGroup: a plain stand-in. No served package does MLS (RFC 9420), so this keeps its contract with
// a simpler scheme: one group secret per epoch, shared with a joiner through a welcome sealed
// (X25519 + ChaCha20-Poly1305) to the key in its key package; a commit, signed by a member, moves
// the epoch (the next secret is derived from the current one and the added member); application
// messages are AEAD under the epoch secret and signed (Ed25519) by their sender.

@Serializable
internal class MlsState(
    var groupId: ByteArray = ByteArray(0),
    // Random per created group, so a re-created group with the same id is told apart.
    var generation: ByteArray = ByteArray(0),
    var epoch: Int = 0,
    val secrets: MutableMap<Int, ByteArray> = mutableMapOf(),
    val members: MutableList<ByteArray> = mutableListOf(),
    var kpSecret: ByteArray? = null,
    var keyPackage: ByteArray? = null,
)

private val stateJson = Json { ignoreUnknownKeys = true }

// Splits bytes written by CoreCrypto.lp back into their parts.
internal fun unlp(bytes: ByteArray): List<ByteArray> {
    val buf = ByteBuffer.wrap(bytes)
    return buildList { while (buf.hasRemaining()) add(ByteArray(buf.int).also { buf.get(it) }) }
}

private fun ByteArray.asInt() = ByteBuffer.wrap(this).int

internal class MlsCore(private val id: IdentityCore, var s: MlsState) {
    val isActive get() = s.secrets.isNotEmpty()

    companion object {
        fun create(groupId: ByteArray, id: IdentityCore) = MlsCore(
            id, MlsState(groupId, CoreCrypto.randomBytes(16), 0, mutableMapOf(0 to CoreCrypto.randomBytes(32)), mutableListOf(id.publicKey)),
        )

        // Key package: identity public key, X25519 public key, signature over both.
        fun newMember(id: IdentityCore): MlsCore {
            val sk = CoreCrypto.randomBytes(32)
            val x = CoreCrypto.xPublic(sk)
            val kp = id.publicKey + x + id.sign(CoreCrypto.lp("gather/mls-key-package", id.publicKey, x))
            return MlsCore(id, MlsState(kpSecret = sk, keyPackage = kp))
        }

        fun fromBytes(id: IdentityCore, bytes: ByteArray) = MlsCore(id, stateJson.decodeFromString(MlsState.serializer(), bytes.toString(Charsets.UTF_8)))

        // The signer of a valid key package, or null.
        fun keyPackageOwner(kp: ByteArray): ByteArray? {
            if (kp.size != 128) return null
            val pk = kp.copyOf(32)
            return pk.takeIf { CoreCrypto.verify(pk, CoreCrypto.lp("gather/mls-key-package", pk, kp.copyOfRange(32, 64)), kp.copyOfRange(64, 128)) }
        }
    }

    fun toBytes() = stateJson.encodeToString(MlsState.serializer(), s).toByteArray()

    fun exportKeyPackage() = s.keyPackage ?: throw CoreException.Mls("没有待用的密钥包")

    private fun requireActive() {
        if (!isActive) throw CoreException.Mls("尚未加入群组")
    }

    private fun commitMessage(epoch: Int, member: ByteArray) = CoreCrypto.lp("gather/mls-commit", s.groupId, s.generation, epoch, member)

    private fun apply(epoch: Int, member: ByteArray) {
        s.secrets[epoch] = CoreCrypto.hkdf(s.secrets.getValue(s.epoch) + CoreCrypto.lp(epoch, member), "gather/mls-epoch")
        s.epoch = epoch
        if (s.members.none { it.contentEquals(member) }) s.members.add(member)
    }

    // Adds the key package's owner: the own state moves to the next epoch at once.
    fun inviteMember(kp: ByteArray): InviteOutput {
        requireActive()
        val member = keyPackageOwner(kp) ?: throw CoreException.Mls("密钥包无效")
        val epoch = s.epoch + 1
        val commit = CoreCrypto.lp(s.generation, epoch, member, id.publicKey, id.sign(commitMessage(epoch, member)))
        apply(epoch, member)
        val welcome = MlsState(s.groupId, s.generation, s.epoch, mutableMapOf(s.epoch to s.secrets.getValue(s.epoch)), s.members.toMutableList())
        val sealed = CoreCrypto.sealTo(kp.copyOfRange(32, 64), stateJson.encodeToString(MlsState.serializer(), welcome).toByteArray(), "gather/mls-welcome")
        return InviteOutput(listOf(commit), sealed)
    }

    fun joinGroup(welcome: ByteArray) {
        val sk = s.kpSecret ?: throw CoreException.Mls("没有待用的密钥包")
        val plain = CoreCrypto.openSealed(sk, welcome, "gather/mls-welcome") ?: throw CoreException.Mls("欢迎消息无法打开")
        s = stateJson.decodeFromString(MlsState.serializer(), plain.toString(Charsets.UTF_8))
    }

    // The generation and epoch a commit or application message belongs to.
    fun header(msg: ByteArray): Pair<ByteArray, Int>? = runCatching { unlp(msg).let { it[0] to it[1].asInt() } }.getOrNull()

    // Applies the next epoch's commit; an already applied one is ignored.
    fun processHandshake(commit: ByteArray) {
        requireActive()
        val p = runCatching { unlp(commit) }.getOrNull()?.takeIf { it.size == 5 } ?: throw CoreException.Mls("提交格式无效")
        val epoch = p[1].asInt()
        if (!p[0].contentEquals(s.generation)) throw CoreException.Mls("提交不属于本群")
        if (epoch <= s.epoch) return
        if (epoch != s.epoch + 1) throw CoreException.Mls("缺少之前的提交")
        if (s.members.none { it.contentEquals(p[3]) } || !CoreCrypto.verify(p[3], commitMessage(epoch, p[2]), p[4])) {
            throw CoreException.Mls("提交签名无效")
        }
        apply(epoch, p[2])
    }

    fun encrypt(plaintext: ByteArray): ByteArray {
        requireActive()
        val aad = CoreCrypto.lp(s.groupId, s.generation, s.epoch)
        val sig = id.sign(CoreCrypto.lp("gather/mls-app", aad, plaintext))
        val nonce = CoreCrypto.randomBytes(12)
        val ct = CoreCrypto.aead(true, s.secrets.getValue(s.epoch), nonce, CoreCrypto.lp(id.publicKey, sig, plaintext), aad)!!
        return CoreCrypto.lp(s.generation, s.epoch, nonce, ct)
    }

    // Returns the authenticated sender and the plaintext.
    fun decrypt(message: ByteArray): Pair<ByteArray, ByteArray> {
        requireActive()
        val p = runCatching { unlp(message) }.getOrNull()?.takeIf { it.size == 4 } ?: throw CoreException.Mls("消息格式无效")
        val epoch = p[1].asInt()
        val key = s.secrets[epoch]?.takeIf { p[0].contentEquals(s.generation) } ?: throw CoreException.Mls("没有该轮次的密钥")
        val aad = CoreCrypto.lp(s.groupId, s.generation, epoch)
        val inner = CoreCrypto.aead(false, key, p[2], p[3], aad)?.let { runCatching { unlp(it) }.getOrNull() }
            ?: throw CoreException.Mls("消息无法解密")
        val (sender, sig, plaintext) = inner
        if (s.members.none { it.contentEquals(sender) } || !CoreCrypto.verify(sender, CoreCrypto.lp("gather/mls-app", aad, plaintext), sig)) {
            throw CoreException.Mls("消息签名无效")
        }
        return sender to plaintext
    }
}

@Serializable
private class DiscussionState(
    var status: DiscussionStatus = DiscussionStatus.NOT_CREATED,
    var group: MlsState? = null,
    var joinedAt: Long = Long.MIN_VALUE,
    // Digests of handshake frames already handled, so a replayed thread changes nothing.
    val seen: MutableSet<String> = mutableSetOf(),
)

@Serializable
private class AppPayload(val text: String, val media: List<List<String>> = emptyList())

// DiscussionEngine. Frame = one type byte, then: 1 app message, 2 commit, 3 key package,
// 4 welcome (recipient public key, 32 bytes, then the sealed welcome). The organizer creates the
// group and invites each key package it receives; members publish a key package and join from
// the welcome addressed to them.
internal class DiscussionCore(
    private val id: IdentityCore,
    serverId: String,
    threadId: String,
    private val store: StoreCore,
    private val isOrganizer: Boolean,
) {
    private val key = "discussion.${id.publicKeyHex()}.$serverId.$threadId"
    private val groupId = CoreCrypto.sha256(CoreCrypto.lp("gather/discussion", serverId, threadId))
    private var st: DiscussionState = store.query("SELECT value FROM discussion_state WHERE key = ?", key) { it.getBytes(1) }.firstOrNull()
        ?.let { stateJson.decodeFromString(DiscussionState.serializer(), it.toString(Charsets.UTF_8)) } ?: DiscussionState()

    private fun save() {
        store.update("INSERT OR REPLACE INTO discussion_state (key, value) VALUES (?, ?)", key, stateJson.encodeToString(DiscussionState.serializer(), st).toByteArray())
    }

    private fun mls() = st.group?.let { MlsCore(id, it) }

    private fun frame(type: Int, vararg parts: ByteArray) = byteArrayOf(type.toByte()) + parts.reduce { a, b -> a + b }

    private fun out(kind: String, frame: ByteArray, plaintext: String? = null) = DiscussionOutbound(kind, frame, plaintext)

    fun status() = st.status

    fun ownPublicKey() = id.publicKey

    @Synchronized
    fun bootstrap(): List<DiscussionOutbound> {
        if (isOrganizer) {
            if (st.group != null) return emptyList()
            val g = MlsCore.create(groupId, id)
            st.group = g.s
            st.status = DiscussionStatus.ACTIVE
            save()
            // Announces the new group (epoch 0), so members of an earlier one learn they must rejoin.
            return listOf(out("commit", frame(2, CoreCrypto.lp(g.s.generation, 0, id.publicKey))))
        }
        if (st.status == DiscussionStatus.ACTIVE || st.status == DiscussionStatus.STALE) return emptyList()
        val kp = st.group?.keyPackage ?: MlsCore.newMember(id).s.also { st.group = it }.keyPackage!!
        st.status = DiscussionStatus.WAITING_INVITE
        save()
        return listOf(out("key_package", frame(3, kp)))
    }

    fun exportKeyPackage(): ByteArray = st.group?.keyPackage ?: throw CoreException.Mls("没有待用的密钥包")

    @Synchronized
    fun invite(keyPackage: ByteArray, recipient: ByteArray): List<DiscussionOutbound> {
        val g = mls()?.takeIf { it.isActive } ?: throw CoreException.Mls("尚未建群")
        val inv = g.inviteMember(keyPackage)
        st.group = g.s
        save()
        return inv.commits.map { out("commit", frame(2, it)) } + out("welcome", frame(4, recipient, inv.welcome))
    }

    // A member whose group can no longer follow the thread; the organizer's own group is the thread's.
    private fun stale() {
        if (!isOrganizer && st.status == DiscussionStatus.ACTIVE) st.status = DiscussionStatus.STALE
    }

    // Never throws for old, foreign or unreadable frames: they give no message and no outbound.
    @Synchronized
    fun receive(bytes: ByteArray, senderPublicKey: ByteArray, sentAt: Long): DiscussionInbound {
        val none = DiscussionInbound(null, emptyList(), false)
        if (bytes.isEmpty()) return none
        val body = bytes.copyOfRange(1, bytes.size)
        val type = bytes[0].toInt()
        if (type == 1) return DiscussionInbound(readApp(body, sentAt), emptyList(), true)
        // Without a group or key package nothing is handled yet; the frame counts once there is one.
        if (st.group == null) return none
        val digest = CoreCrypto.hex(CoreCrypto.sha256(bytes))
        if (digest in st.seen) return DiscussionInbound(null, emptyList(), true)
        st.seen.add(digest)
        var outbound = emptyList<DiscussionOutbound>()
        val g = mls()
        when (type) {
            2 -> if (g != null && g.isActive) {
                val (generation, epoch) = g.header(body) ?: (ByteArray(0) to 0)
                if (!generation.contentEquals(g.s.generation)) {
                    if (sentAt > st.joinedAt) stale()
                } else if (epoch > 0) {
                    runCatching { g.processHandshake(body); st.group = g.s }.onFailure { stale() }
                }
            } else if (g?.s?.keyPackage != null && g.header(body)?.second == 0) {
                // A newly created group: publish the waiting key package again.
                outbound = listOf(out("key_package", frame(3, g.s.keyPackage!!)))
            }
            3 -> if (isOrganizer && g != null && g.isActive) {
                val owner = MlsCore.keyPackageOwner(body)
                if (owner != null && !owner.contentEquals(id.publicKey)) outbound = invite(body, owner)
            }
            4 -> if (g != null && !g.isActive && body.size > 32 && body.copyOf(32).contentEquals(id.publicKey)) {
                runCatching { g.joinGroup(body.copyOfRange(32, body.size)) }.onSuccess {
                    st.group = g.s
                    st.status = DiscussionStatus.ACTIVE
                    st.joinedAt = sentAt
                }
            }
        }
        save()
        return DiscussionInbound(null, outbound, type in 2..4)
    }

    private fun readApp(body: ByteArray, sentAt: Long): DiscussionMessage? {
        val g = mls()?.takeIf { it.isActive } ?: return null
        val (generation, epoch) = g.header(body) ?: return null
        if (!generation.contentEquals(g.s.generation)) {
            if (sentAt > st.joinedAt && st.status == DiscussionStatus.ACTIVE) { stale(); save() }
            return null
        }
        if (epoch > g.s.epoch) { stale(); save(); return null }
        val (sender, plain) = runCatching { g.decrypt(body) }.getOrNull() ?: return null
        val p = runCatching { stateJson.decodeFromString(AppPayload.serializer(), plain.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
        return DiscussionMessage(sender, sentAt, p.text, p.media.map { DiscussionMedia(it[0], it[1]) })
    }

    @Synchronized
    fun send(text: String, media: List<DiscussionMedia>): DiscussionOutbound {
        val g = mls()?.takeIf { st.status == DiscussionStatus.ACTIVE } ?: throw CoreException.Mls("尚未加入讨论群")
        val payload = AppPayload(text, media.map { listOf(it.mediaId, it.mediaRef) })
        return out("app", frame(1, g.encrypt(stateJson.encodeToString(AppPayload.serializer(), payload).toByteArray())), text)
    }

    @Synchronized
    fun reset() {
        st = DiscussionState()
        save()
    }
}
