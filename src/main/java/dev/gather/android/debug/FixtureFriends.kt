package dev.gather.android.debug

import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.session.AppSession
import dev.gather.core.ConnectionEngine
import dev.gather.core.CoreException
import dev.gather.core.Identity
import dev.gather.core.NativeStore

// debug-only fixture side-effects: seeds peer profiles and connection records
// (one friend, one incoming request, one outgoing request) for the current user.
object FixtureFriends {

    // seed a close friend plus incoming and outgoing requests. peer identities are
    // derived from fixed secrets, so every run uses the same peer keys
    @Throws(CoreException::class)
    fun seed(session: AppSession, meEngine: ConnectionEngine) {
        // without an identity or a cached profile nothing is seeded and no error is raised.
        val identity = session.identity ?: return
        val profile = session.profile ?: return
        // hex to bytes two characters at a time, e.g. "ab7f" gives [0xab, 0x7f]; an empty profile
        // key falls back to the identity's key.
        val myPub = profile.publicKey.takeIf { it.isNotEmpty() }
            ?: identity.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val store = session.openNativeStore()
        // one timestamp shared by every seeded envelope and record.
        val nowS = System.currentTimeMillis() / 1000

        // encrypt a fake phone into my own global profile
        session.profileCache.put(profile.copy(phoneCiphertext = identity.profileEncryptPhone("13800000000")))

        // --- close friend ---
        // 林小满: a fixture peer engine builds a real request to me, I accept it, and phones
        // are granted in both directions. the peer engine is closed after.
        run {
            val pid = "fixture-friend-1"
            val pName = "林小满"
            // each peer needs its own fill byte; reusing one would give two peers the same key.
            val peerIdentity = Identity.fromSecret(ByteArray(32) { 0x61 })
            val peer = seedProfile(nowS, session, pid, pName, peerIdentity)
            // use closes the peer engine even when a step throws.
            seedPeerEngine(store, peerIdentity, pid).use { peerEngine ->
                val req = peerEngine.prepareFaceToFaceRequest(
                    peerUserId = profile.userId, peerPublicKey = myPub,
                    provenance = "梧桐山夜爬 · 同场", nowSecs = nowS,
                )
                // the returned record is what accept needs, so delivery must come first.
                val meSide = meEngine.putRemote(
                    ownerUserId = pid, peerUserId = profile.userId,
                    peerPublicKey = peer.publicKey, ciphertext = req.ciphertext, updatedAt = nowS,
                )
                val acc = meEngine.accept(pid, peer.publicKey, meSide, nowS)
                // the peer must hold my acceptance before it can accept and grant on its side.
                peerEngine.putRemote(
                    ownerUserId = profile.userId, peerUserId = pid,
                    peerPublicKey = myPub, ciphertext = acc.ciphertext, updatedAt = nowS,
                )
                // the peer accepts on its side and grants me its phone; the envelope is delivered to me
                peerEngine.records().firstOrNull { it.peerUserId == profile.userId }?.let { theirs ->
                    val grant = peerEngine.accept(profile.userId, myPub, theirs, nowS)
                    // grant.record, not the earlier theirs, is the record after acceptance.
                    val up = peerEngine.grantPhone(profile.userId, myPub, grant.record, "13900000000", nowS)
                    // if the peer has no record for me, no grant is sent and none arrives.
                    meEngine.putRemote(pid, profile.userId, peer.publicKey, up.ciphertext, nowS)
                }
                // mirror: I also grant the peer my phone
                meEngine.records().firstOrNull { it.peerUserId == pid }?.let { mine ->
                    meEngine.grantPhone(pid, peer.publicKey, mine, "13800000000", nowS)
                }
                // makes the use block return Unit instead of the nullable let result.
                Unit
            }
        }

        // --- incoming request ---
        // 赵可: a real envelope (prepareFaceToFaceRequest) delivered to me via putRemote
        run {
            val pid = "fixture-request-1"
            val peerIdentity = Identity.fromSecret(ByteArray(32) { 0x62 })
            val peer = seedProfile(nowS, session, pid, "赵可", peerIdentity)
            seedPeerEngine(store, peerIdentity, pid).use { peerEngine ->
                val req = peerEngine.prepareFaceToFaceRequest(
                    peerUserId = profile.userId, peerPublicKey = myPub,
                    provenance = "塘朗山夜爬 · 同场 14 人", nowSecs = nowS,
                )
                // delivered but never accepted, so it stays a pending incoming request.
                meEngine.putRemote(
                    ownerUserId = pid, peerUserId = profile.userId,
                    peerPublicKey = peer.publicKey, ciphertext = req.ciphertext, updatedAt = nowS,
                )
            }
        }

        // --- outgoing request ---
        // 陈默: I sent them a request, still waiting for their response
        run {
            val pid = "fixture-outgoing-1"
            val peerIdentity = Identity.fromSecret(ByteArray(32) { 0x63 })
            val peer = seedProfile(nowS, session, pid, "陈默", peerIdentity)
            // the returned envelope is dropped and never reaches the peer, so the request stays
            // outgoing.
            meEngine.prepareFaceToFaceRequest(
                peerUserId = pid, peerPublicKey = peer.publicKey,
                provenance = "当面扫码", nowSecs = nowS,
            )
        }
    }

    // seed a peer's global profile into the profile cache
    private fun seedProfile(
        nowS: Long,
        session: AppSession,
        peerId: String,
        peerName: String,
        peerIdentity: Identity,
    ): GlobalProfileDto {
        // same hex-to-bytes conversion as myPub in seed.
        val pub = peerIdentity.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val peer = GlobalProfileDto(
            userId = peerId, username = peerId, nickname = peerName,
            publicKey = pub, registeredAt = nowS, updatedAt = nowS,
        )
        session.profileCache.put(peer)
        return peer
    }

    // a scratch engine standing in for the remote peer; closed by the caller via use
    private fun seedPeerEngine(store: NativeStore, identity: Identity, userId: String): ConnectionEngine =
        ConnectionEngine.open(identity, store, userId)
}
