/*
 * Holds one identity's check-in and connection state for the JVM build, all of it in StoreCore.
 * CheckInCore serves one activity: the organizer derives a code per time bucket, a member turns a
 * code into a signed, encrypted draft that saveDraft stores, and own() finds that record again for
 * status, the QR and checking peers' proofs. ConnectionCore serves one owner: each change bumps a
 * record's version and goes through commit, which stores it and seals it for the peer, while
 * putRemote merges records from elsewhere by version and time, and views() pairs both sides per
 * peer.
 */
package dev.gather.core

// gather_core on the JVM: the check-in and connection engines, their state kept in the store.

internal class CheckInCore(
    private val id: IdentityCore,
    private val store: StoreCore,
    private val activityId: String,
    private val isOrganizer: Boolean,
) {
    /**
     * Scans every check-in of the activity for the one made with this identity's key; null means
     * not checked in, and with several matches the first one the store returns wins.
     */
    private fun own() = store.loadCheckins(activityId).firstOrNull { it.userPublicKey.contentEquals(id.publicKey) }

    /**
     * Members are refused before anything is derived, so preparePublish and the organizer branch
     * of checkInQr share this refusal.
     */
    fun organizerCode(bucket: ULong): String {
        if (!isOrganizer) throw CoreException.Checkin("只有组织者持有签到码")
        return id.checkinCode(activityId, bucket)
    }

    /**
     * The result carries the hash of this bucket's code, not the code itself.
     */
    fun preparePublish(bucket: ULong) = CheckInCodeOut(bucket, CoreFunctions.checkinTokenHash(activityId, organizerCode(bucket)))

    // Builds the draft; only the device sequence counter is persisted here.
    @Synchronized
    fun prepareCheckIn(code: String, bucket: ULong, nowSecs: Long): CheckInDraft {
        // Exactly six characters, each from IdentityCore.CODE_ALPHABET; this runs before the
        // counter is touched, so a rejected code uses no sequence number.
        if (code.length != 6 || !code.all { it in IdentityCore.CODE_ALPHABET }) throw CoreException.Checkin("签到码应为 6 位字母或数字")
        val tokenHash = CoreFunctions.checkinTokenHash(activityId, code)
        // The counter key holds only the identity, so one sequence spans every activity; it is
        // stored before the draft exists, so an unsaved draft leaves a gap: stored 4 gives
        // deviceSeq 5, and the next call 6.
        val seqKey = "checkin.deviceSeq.${id.publicKeyHex()}"
        val seq = store.kvLong(seqKey) + 1
        store.kvPutLong(seqKey, seq)
        val deviceSeq = seq.toULong()
        return CheckInDraft(
            activityId, METHOD_QR, tokenHash, id.checkinProof(activityId, tokenHash), nowSecs, deviceSeq,
            id.encryptCheckinRecord(activityId, METHOD_QR, tokenHash, nowSecs, deviceSeq), code, bucket,
        )
    }

    /**
     * Saved as a non-manual record; synced survives only when the existing record has the same
     * token hash, so checking in again with another code starts unsynced.
     */
    fun saveDraft(d: CheckInDraft): Boolean = store.saveCheckin(
        CheckInRecord(activityId, id.publicKey, d.method, false, d.recordCiphertext, d.tokenHash, d.proof, d.signedAt, d.deviceSeq, own()?.takeIf { it.tokenHash.contentEquals(d.tokenHash) }?.synced ?: false, d.code, d.bucket),
    )

    fun markSynced() {
        own()?.let { store.saveCheckin(it.copy(synced = true)) }
    }

    fun checkIns() = store.loadCheckins(activityId)

    /**
     * Branch order is precedence: isTerminal wins even with no record, and MANUAL is reported
     * before CHECKED_IN.
     */
    fun status(isTerminal: Boolean): CheckInStatus {
        val mine = own()
        return when {
            isTerminal -> CheckInStatus.TERMINAL
            mine == null -> CheckInStatus.NOT_CHECKED_IN
            mine.manual -> CheckInStatus.MANUAL
            else -> CheckInStatus.CHECKED_IN
        }
    }

    // The organizer shows the current bucket's code; a checked-in member shows the code it used.
    fun checkInQr(nowSecs: Long): CheckInQr {
        // The organizer recomputes the bucket from nowSecs; a member replays the code and bucket
        // stored with its record and has none to show after a manual check-in or with an empty
        // stored code.
        val (code, bucket) = if (isOrganizer) {
            val b = CoreFunctions.bucket(nowSecs)
            organizerCode(b) to b
        } else {
            val mine = own() ?: throw CoreException.Checkin("尚未签到，没有可出示的短码")
            if (mine.manual || mine.code.isEmpty()) throw CoreException.Checkin("补签成员没有短码")
            mine.code to mine.bucket
        }
        return CheckInQr(code, bucket, CoreFunctions.checkinQrPayload(activityId, code, bucket))
    }

    // A peer's proof must sign this activity and the own token hash.
    fun savePeer(prover: ByteArray, proof: ByteArray, signedAt: Long, deviceSeq: ULong): Boolean {
        // Returns false rather than throwing when not checked in, when the prover is this
        // identity, or when the proof fails against the own token hash; as that hash comes from
        // the activity and code, only a proof over the same hash passes.
        val mine = own() ?: return false
        if (prover.contentEquals(id.publicKey)) return false
        if (!IdentityCore.verifyCheckinProof(prover, activityId, mine.tokenHash, proof)) return false
        store.saveCredential(activityId, CredentialRecord(prover, proof, signedAt, deviceSeq))
        return true
    }

    fun peers() = store.loadCredentials(activityId)

    fun enqueue(kind: String, payload: ByteArray) = store.outboxEnqueue(kind, activityId, payload)

    fun pendingOutbox() = store.outboxList(activityId)

    fun markOutboxDone(id: Long) = store.outboxMarkDone(id)

    fun ownPublicKey() = id.publicKey

    companion object {
        const val METHOD_QR = 1
    }
}

// A record is authored by its owner about one peer; its ciphertext is sealed under the key both
// parties derive by X25519 from their identities, so either side (on any device) can open it.
internal class ConnectionCore(
    private val id: IdentityCore,
    private val store: StoreCore,
    private val owner: String,
) {
    /**
     * peerPublicKey is the peer's Ed25519 identity key, converted to X25519 before the exchange;
     * the shared secret goes through HKDF with a fixed label.
     */
    private fun pairKey(peerPublicKey: ByteArray) =
        CoreCrypto.hkdf(CoreCrypto.x25519(id.xSecret, CoreCrypto.xPublicFromEd(peerPublicKey)), "gather/connection")

    /**
     * Owner and peer ids are bound as associated data in that order, so opening needs the same
     * pair in the same order, as putRemote passes it.
     */
    private fun seal(r: ConnectionRecordOut, peerPublicKey: ByteArray) =
        CoreCrypto.sealWithKey(pairKey(peerPublicKey), FfiConverterTypeConnectionRecordOut.toBytes(r), CoreCrypto.lp(r.ownerUserId, r.peerUserId))

    /**
     * mine is true for the record this owner wrote about counterpart, false for the one
     * counterpart wrote about this owner; both can exist for one peer.
     */
    private class Row(val counterpart: String, val mine: Boolean, val peerPk: ByteArray, val record: ConnectionRecordOut)

    private fun rows(): List<Row> = store.query("SELECT counterpart, mine, peer_pk, record FROM connections WHERE owner = ? ORDER BY rowid", owner) {
        Row(it.getString(1), it.getInt(2) == 1, it.getBytes(3), FfiConverterTypeConnectionRecordOut.fromBytes(it.getBytes(4)))
    }

    private fun save(counterpart: String, mine: Boolean, peerPk: ByteArray, r: ConnectionRecordOut) {
        store.update(
            "INSERT OR REPLACE INTO connections (owner, counterpart, mine, peer_pk, record) VALUES (?, ?, ?, ?, ?)",
            owner, counterpart, if (mine) 1 else 0, peerPk, FfiConverterTypeConnectionRecordOut.toBytes(r),
        )
    }

    private fun mine(peer: String) = rows().firstOrNull { it.mine && it.counterpart == peer }?.record

    // Stores the owner's record and returns its put.
    private fun commit(peerPk: ByteArray, r: ConnectionRecordOut): ConnectionPut {
        // Stored before it is sealed; nothing is queued here, so the returned put must go to
        // enqueue to be sent.
        save(r.peerUserId, true, peerPk, r)
        return ConnectionPut(r.peerUserId, seal(r, peerPk), r)
    }

    /**
     * Version is one above the stored record's, starting at 1; a stored state is kept, so
     * re-requesting an active friend stays ACTIVE, and phone fields carry over.
     */
    private fun request(peer: String, peerPk: ByteArray, source: Int, activityId: String, tokenHash: ByteArray, credential: ByteArray, f2f: ByteArray, provenance: String, now: Long): ConnectionPut {
        val old = mine(peer)
        return commit(peerPk, ConnectionRecordOut(
            owner, peer, peerPk, (old?.version ?: 0u) + 1u, 1u, old?.state ?: PENDING, source, activityId, tokenHash,
            credential, f2f, provenance, old?.phone ?: "", old?.phoneGrantedAt ?: 0, now, old?.phoneRevoked ?: false,
        ))
    }

    private fun f2f(peerPk: ByteArray, now: Long) =
        FfiConverterTypeFaceToFaceCredentialOut.toBytes(id.faceToFaceSign(peerPk, CoreCrypto.randomBytes(16), now))

    fun prepareFaceToFace(peer: String, peerPk: ByteArray, provenance: String, now: Long) =
        request(peer, peerPk, FACE_TO_FACE, "", ByteArray(0), ByteArray(0), f2f(peerPk, now), provenance, now)

    /**
     * The peer's proof must verify first; the record then carries this identity's own proof over
     * the same activity and token hash.
     */
    fun prepareCoPresence(peer: String, peerPk: ByteArray, activityId: String, tokenHash: ByteArray, peerProof: ByteArray, provenance: String, now: Long): ConnectionPut {
        if (!IdentityCore.verifyCheckinProof(peerPk, activityId, tokenHash, peerProof)) throw CoreException.Connection("对方的签到凭证无效")
        return request(peer, peerPk, CO_PRESENCE, activityId, tokenHash, id.checkinProof(activityId, tokenHash), ByteArray(0), provenance, now)
    }

    /**
     * Decryption uses the key shared with peerPk and the (recordOwner, recordPeer) pair; the
     * decoded ids must match that pair and this owner must be one side. The stored copy wins with
     * a higher version, or an equal one and updatedAt not older: stored v3 at 100 beats incoming
     * v3 at 100, v3 at 101 replaces it, v2 never does. The kept record is returned.
     */
    fun putRemote(recordOwner: String, recordPeer: String, peerPk: ByteArray, ciphertext: ByteArray, updatedAt: Long): ConnectionRecordOut {
        val plain = CoreCrypto.openWithKey(pairKey(peerPk), ciphertext, CoreCrypto.lp(recordOwner, recordPeer))
            ?: throw CoreException.Connection("好友记录无法解密")
        val r = runCatching { FfiConverterTypeConnectionRecordOut.fromBytes(plain) }.getOrNull()
            ?: throw CoreException.Connection("好友记录格式无效")
        if (r.ownerUserId != recordOwner || r.peerUserId != recordPeer || owner !in setOf(recordOwner, recordPeer)) {
            throw CoreException.Connection("好友记录与本账号不符")
        }
        val mine = recordOwner == owner
        val counterpart = if (mine) recordPeer else recordOwner
        val old = rows().firstOrNull { it.mine == mine && it.counterpart == counterpart }?.record
        if (old != null && (old.version > r.version || (old.version == r.version && old.updatedAt >= r.updatedAt))) return old
        save(counterpart, mine, peerPk, r)
        return r
    }

    fun verifyIncoming(peerPk: ByteArray, r: ConnectionRecordOut) =
        IdentityCore.verifyCheckinProof(peerPk, r.activityId, r.tokenHash, r.credential)

    /**
     * Passes only when the credential decodes, was signed by peerPk, names this identity as peer,
     * and verifies; a decode failure gives false.
     */
    fun verifyIncomingFaceToFace(peerPk: ByteArray, r: ConnectionRecordOut): Boolean {
        val c = runCatching { FfiConverterTypeFaceToFaceCredentialOut.fromBytes(r.f2f) }.getOrNull() ?: return false
        return c.signerPublicKey.contentEquals(peerPk) && c.peerPublicKey.contentEquals(id.publicKey) && IdentityCore.verifyFaceToFace(c)
    }

    /**
     * The own record becomes ACTIVE whatever its stored state, copying source, activity, token
     * hash and provenance from the peer's record; co-presence gets this identity's check-in proof,
     * any other source a new face-to-face credential.
     */
    fun accept(peer: String, peerPk: ByteArray, r: ConnectionRecordOut, now: Long): ConnectionPut {
        val old = mine(peer)
        val coPresence = r.source == CO_PRESENCE
        return commit(peerPk, ConnectionRecordOut(
            owner, peer, peerPk, (old?.version ?: 0u) + 1u, 1u, ACTIVE, r.source, r.activityId, r.tokenHash,
            if (coPresence) id.checkinProof(r.activityId, r.tokenHash) else ByteArray(0),
            if (coPresence) ByteArray(0) else f2f(peerPk, now), r.provenance,
            old?.phone ?: "", old?.phoneGrantedAt ?: 0, now, old?.phoneRevoked ?: false,
        ))
    }

    // Owner records still pending while the peer's record exists become active.
    fun promoteMutual(now: Long): List<ConnectionPut> {
        // Any incoming row for the counterpart counts, whatever its state; each promoted row gets
        // version plus one and the new time, and nothing pending gives an empty list.
        val all = rows()
        return all.filter { it.mine && it.record.state == PENDING && all.any { p -> !p.mine && p.counterpart == it.counterpart } }
            .map { commit(it.peerPk, it.record.copy(state = ACTIVE, version = it.record.version + 1u, updatedAt = now)) }
    }

    /**
     * Starts from the stored own record if any, otherwise r, and clears an earlier revocation.
     */
    fun grantPhone(peer: String, peerPk: ByteArray, r: ConnectionRecordOut, phone: String, now: Long): ConnectionPut {
        val cur = mine(peer) ?: r
        return commit(peerPk, cur.copy(phone = phone, phoneGrantedAt = now, phoneRevoked = false, version = cur.version + 1u, updatedAt = now))
    }

    fun revokePhone(peer: String, peerPk: ByteArray, r: ConnectionRecordOut, now: Long): ConnectionPut {
        val cur = mine(peer) ?: r
        return commit(peerPk, cur.copy(phone = "", phoneRevoked = true, version = cur.version + 1u, updatedAt = now))
    }

    // Grants [phone] to every friend whose grant is neither revoked nor already this number.
    fun autoGrantPhone(phone: String, now: Long): List<ConnectionPut> =
        views().filter { v -> v.status == "friend" && v.myRecord!!.let { !it.phoneRevoked && it.phone != phone } }
            .map { v -> grantPhone(v.peerUserId, v.peerPublicKey, v.myRecord!!, phone, now) }

    fun enqueue(put: ConnectionPut, now: Long): Long = store.update(
        "INSERT INTO connection_outbox (owner, peer, ciphertext, created_at) VALUES (?, ?, ?, ?)", owner, put.peerUserId, put.ciphertext, now,
    )

    /**
     * Both outbox updates also match owner, so another owner's id changes nothing.
     */
    fun markSent(id: Long) {
        store.update("UPDATE connection_outbox SET sent = 1 WHERE id = ? AND owner = ?", id, owner)
    }

    fun markAttempt(id: Long) {
        store.update("UPDATE connection_outbox SET attempts = attempts + 1 WHERE id = ? AND owner = ?", id, owner)
    }

    fun pendingOutbox() = store.query("SELECT id, peer, ciphertext, created_at, attempts FROM connection_outbox WHERE owner = ? AND sent = 0 ORDER BY id", owner) {
        ConnectionOutboxRecord(it.getLong(1), it.getString(2), it.getBytes(3), it.getLong(4), it.getLong(5))
    }

    fun syncCursor() = store.kvLong("connection.cursor.$owner")

    fun setSyncCursor(since: Long) = store.kvPutLong("connection.cursor.$owner", since)

    fun records() = rows().map { it.record }

    /**
     * Both rows present gives friend, or an empty status if either is REMOVED; only the own row
     * gives outgoing, only the peer's incoming. friend ignores PENDING, so mere existence of both
     * counts.
     */
    fun views(): List<ConnectionViewOut> = rows().groupBy { it.counterpart }.map { (peer, rs) ->
        val my = rs.firstOrNull { it.mine }
        val theirs = rs.firstOrNull { !it.mine }
        val status = when {
            my != null && theirs != null -> if (my.record.state == REMOVED || theirs.record.state == REMOVED) "" else "friend"
            my != null -> "outgoing"
            else -> "incoming"
        }
        // Peer key and provenance come from the own row when present; the peer's phone shows only
        // while its record is not revoked.
        ConnectionViewOut(
            peer, (my ?: theirs)!!.peerPk, my?.record, theirs?.record, status,
            my?.record?.provenance ?: theirs!!.record.provenance,
            theirs?.record?.takeIf { !it.phoneRevoked }?.phone ?: "",
            my?.record?.phone ?: "", my?.record?.phoneRevoked ?: false,
        )
    }

    companion object {
        const val PENDING = 1
        const val ACTIVE = 2
        const val REMOVED = 3
        const val CO_PRESENCE = 0
        const val FACE_TO_FACE = 1
    }
}
