/*
 * Exercises the native core bindings end to end on the device: runAll invokes four probes in a
 * fixed order and returns their results in that same order. Each probe body builds its own inputs
 * and performs one round trip: a group join and message, a chunk seal and open, a foreign store
 * callback, or a database write and read. It yields a pass flag with a detail string, which timed
 * wraps into a ProbeResult with elapsed milliseconds. The probes share no state, so any one can be
 * reordered or removed without affecting the others.
 */
package dev.gather.android

import dev.gather.core.CredentialRecord
import dev.gather.core.Identity
import dev.gather.core.MlsGroup
import dev.gather.core.NativeStore
import dev.gather.core.coreVersion
import dev.gather.core.mediaDecryptChunk
import dev.gather.core.mediaEncryptChunk
import dev.gather.core.mediaNewKey
import dev.gather.core.probeSecureStore

/**
 * FFI 边界冒烟：逐项验证 UniFFI 绑定在 Android 侧的真实库上可用。
 *
 * 每项独立计时、独立捕获异常——MLS / 媒体 / 存储三类契约都要过，
 * 哪一项失败不影响其余项的结论。
 */
object Probes {

    /**
     * Probes run one after another on the calling thread, and the list is built only after all
     * four have finished.
     */
    fun runAll(): List<ProbeResult> = listOf(
        probeMls(),
        probeMediaChunk(),
        probeSecureStoreCallback(),
        probeNativeStore(),
    )

    // ──────────────────────────────────────────────
    // MLS：两端建群 → Welcome 入队 → 加密 → 解密
    // ──────────────────────────────────────────────

    private fun probeMls(): ProbeResult = timed("MlsGroup 建群 / 加解密") {
        val owner = Identity.generate()
        val invitee = Identity.generate()
        val ownerGroup = MlsGroup.create("gather-probe-gid".toByteArray(), owner)
        // The joiner starts with no group, so its key package must be exported before the invite,
        // and joinGroup must run before decrypt can succeed.
        val joinerGroup = MlsGroup.newMember(invitee)

        // 邀请方产出 Welcome，接收方凭此加入
        val invite = ownerGroup.inviteMember(joinerGroup.exportKeyPackage())
        joinerGroup.joinGroup(invite.welcome)

        val plaintext = "hello from probe".toByteArray()
        val ciphertext = ownerGroup.encrypt(plaintext)
        val decrypted = joinerGroup.decrypt(ciphertext)
        // Passes only if the joiner recovers the exact text and both sides still report active;
        // the detail counts the commits returned by the invite.
        val ok = decrypted.decodeToString() == "hello from probe" &&
            ownerGroup.isActive() && joinerGroup.isActive()
        ok to "commits=${invite.commits.size} active=${ownerGroup.isActive()}"
    }

    // ──────────────────────────────────────────────
    // 媒体：stateless 流式分块
    // ──────────────────────────────────────────────

    private fun probeMediaChunk(): ProbeResult = timed("媒体 1 MiB 分块往返") {
        val key = mediaNewKey()
        // 1 shl 20 is 1,048,576 bytes, so a passing seal is expected to be 1,048,592 bytes;
        // decryption gets the same id, total length and chunk index 0.
        val plaintext = ByteArray(1 shl 20) { 0xAB.toByte() }
        val sealed = mediaEncryptChunk(key, "med-probe", plaintext.size.toULong(), 0UL, plaintext)
        val openedBack = mediaDecryptChunk(key, "med-probe", plaintext.size.toULong(), 0UL, sealed)
        // 密文 = 明文 + 16 字节认证标签
        val ok = openedBack.contentEquals(plaintext) && sealed.size == plaintext.size + 16
        ok to "plaintext=${plaintext.size}B ciphertext=${sealed.size}B"
    }

    // ──────────────────────────────────────────────
    // 回调型 trait：外语言实现 SecureStore
    // ──────────────────────────────────────────────

    private fun probeSecureStoreCallback(): ProbeResult =
        timed("SecureStore foreign trait") {
            val roundTrip = probeSecureStore(InMemorySecureStore())
            val detail = if (roundTrip) "save/load/delete 往返一致" else "往返不一致"
            roundTrip to detail
        }

    // ──────────────────────────────────────────────
    // 本地库 CRUD：NativeStore over SQLCipher（探针走 ":memory:"）
    // ──────────────────────────────────────────────

    private fun probeNativeStore(): ProbeResult = timed("NativeStore (SQLCipher) CRUD") {
        val dbKey = "db-key".toByteArray() // 探针：固定假密钥
        val store = NativeStore.open(":memory:", dbKey)

        val record = CredentialRecord(
            ByteArray(32) { 0x01 },
            ByteArray(16) { 0x02 },
            100L,
            1UL,
        )
        store.saveCredential("act-probe", record)
        val credentials = store.loadCredentials("act-probe")
        store.saveGroupState("gid".toByteArray(), "state-v1".toByteArray())
        val groupState = store.loadGroupState("gid".toByteArray())

        // Requires exactly one stored credential, so a second save under the same account would
        // fail the check; a missing group state gives null and fails the comparison.
        val roundTrip = credentials.size == 1 &&
            credentials.first().proverPublicKey.contentEquals(record.proverPublicKey) &&
            groupState?.decodeToString() == "state-v1"
        roundTrip to "credentials=${credentials.size}"
    }

    // ──────────────────────────────────────────────
    // 辅助
    // ──────────────────────────────────────────────

    private inline fun timed(name: String, block: () -> Pair<Boolean, String>): ProbeResult {
        val start = System.nanoTime()
        return try {
            // Durations use integer division, so 2,500,000 ns reports 2 ms; a thrown error still
            // records elapsed time, with its class name and message as the detail.
            val (passed, detail) = block()
            ProbeResult(name, passed, detail, (System.nanoTime() - start) / 1_000_000)
        } catch (t: Throwable) {
            ProbeResult(
                name,
                false,
                "${t::class.simpleName}: ${t.message}",
                (System.nanoTime() - start) / 1_000_000,
            )
        }
    }

    fun version(): String = coreVersion()
}
