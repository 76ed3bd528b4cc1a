/*
 * Keeps an on-device store of friend connections in step with a remote registry and exposes the
 * result as observable UI state. A reference-counted polling loop calls refresh every 15 seconds,
 * which uploads queued writes, pulls connection records since a stored cursor, feeds them into the
 * engine, sends any writes the engine derives, and rebuilds the views. User actions (co-presence,
 * face-to-face, accept, phone grant and revoke) go through the same engine and then through send,
 * which queues each write before uploading it. A write that fails to upload stays in the engine
 * outbox until a later flushOutbox sends it. The engine is opened lazily per profile user id and
 * must be released through reset.
 */
package dev.gather.android.features.connection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.gather.android.debug.FixtureFriends
import dev.gather.android.model.toHex
import dev.gather.android.session.AppSession
import dev.gather.core.ConnectionEngine
import dev.gather.core.ConnectionPut
import dev.gather.core.Identity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okio.ByteString
import okio.ByteString.Companion.decodeBase64

class ConnectionCoordinator(private val session: AppSession) {
    /**
     * Observable state read by the UI; it is written from coroutines on the main dispatcher and
     * from reset.
     */
    var views: List<ConnectionViewUi> by mutableStateOf(emptyList())
        private set
    var pendingCount: Int by mutableStateOf(0)
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Main.immediate runs the
     * polling loop on the main thread, which these state writes need.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards refresh so that a call made while another is running returns at once instead of
     * interleaving cursor and outbox updates.
     */
    private val refreshing = AtomicBoolean(false)
    /**
     * Counts callers of start that have not yet called stop; polling runs only while this is above
     * zero.
     */
    private var activeUsers = 0
    private var pollingJob: Job? = null
    private var engine: ConnectionEngine? = null
    private var engineOwnerId: String? = null
    /**
     * Set after the first pass of refresh, so the fallback fetch from cursor zero happens at most
     * once per engine lifetime.
     */
    private var fullResyncDone = false
    /**
     * Keeps the fixture friends from being seeded more than once until reset.
     */
    private var fixtureSeeded = false

    fun isRegistered(): Boolean = session.profile != null && session.identity != null

    @Synchronized
    fun start() {
        activeUsers += 1
        // Only the first user starts the loop. For example, two screens calling start leave the
        // count at 2, and one stop drops it to 1 while polling continues.
        if (activeUsers == 1 && pollingJob == null) {
            pollingJob = scope.launch {
                while (isActive) {
                    refresh()
                    delay(15_000)
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Clamped so an extra stop cannot drive the count negative and block the next start.
        activeUsers = (activeUsers - 1).coerceAtLeast(0)
        if (activeUsers != 0) return
        pollingJob?.cancel()
        pollingJob = null
    }

    @Synchronized
    fun reset() {
        activeUsers = 0
        // With the count forced to 0, stop computes -1, clamps it to 0, and cancels polling
        // whatever the number of earlier starts.
        stop()
        // The engine is closed before the reference is dropped, so the next ensureEngine opens a
        // fresh one for the current profile.
        engine?.close()
        engine = null
        engineOwnerId = null
        fullResyncDone = false
        fixtureSeeded = false
        views = emptyList()
        pendingCount = 0
        isLoading = false
        error = null
    }

    suspend fun refresh() {
        // The flag is claimed here, so every exit below must clear it; the unregistered branch
        // clears it itself because it returns before the try block.
        if (!refreshing.compareAndSet(false, true)) return
        if (!isRegistered()) {
            views = emptyList()
            pendingCount = 0
            error = null
            refreshing.set(false)
            return
        }
        isLoading = true
        // Remembered so that a successful pass clears only an error left from before, not one set
        // by a record failure during this pass.
        val previousError = error
        try {
            val connectionEngine = ensureEngine()
            // In fixture mode no registry traffic happens; seeded data is shown straight from the
            // engine.
            if (session.environment.fixture) {
                if (session.environment.fixtureState == "friends" && !fixtureSeeded) {
                    FixtureFriends.seed(session, connectionEngine)
                    fixtureSeeded = true
                }
                updateViews(connectionEngine)
            } else {
                // Queued writes are uploaded before pulling, so the registry holds local changes
                // before new records are merged.
                var remoteFailed = !flushOutbox(connectionEngine)

                // Returning here still runs the finally block, which clears the loading and
                // refreshing flags.
                val identity = session.identity ?: return

                val since = connectionEngine.syncCursor()
                var response = listConnections(since, identity)
                var records = response.records()
                // An empty incremental page before any full resync triggers one fetch from the start.
                if (since > 0 && records.isEmpty() && !fullResyncDone) {
                    response = listConnections(0, identity)
                    records = response.records()
                }
                // For example, with a cursor of 1200 and an empty page, the records are refetched
                // from 0 and the flag is set, so later empty pages are taken as they come.
                if (since == 0L || !fullResyncDone) fullResyncDone = true
                var nextSince = since

                // Collects the user id on the other side of each record so its profile, and the
                // public key needed to decrypt, can be loaded in one batch.
                val missingProfileUserIds = records.mapNotNull { record ->
                    val owner = record.string("ownerUserId")
                    val peer = record.string("peerUserId")
                    if (owner.isBlank() || peer.isBlank()) return@mapNotNull null
                    when (session.profile?.userId) {
                        owner -> peer.takeIf { it.isNotBlank() }
                        else -> if (owner.isBlank()) null else owner
                    }
                }.distinct()

                if (missingProfileUserIds.isNotEmpty()) {
                    session.loadProfilesByUserIds(missingProfileUserIds)
                }

                for (record in records) {
                    val owner = record.string("ownerUserId")
                    val peer = record.string("peerUserId")
                    // A ciphertext that is missing or not valid base64 becomes empty, and the
                    // check below skips the record.
                    val ciphertext = record.string("ciphertext").decodeBase64()?.toByteArray() ?: ByteArray(0)
                    val updatedAt = record.long("updatedAt")
                    // The cursor advances even past records that are skipped. For example, with
                    // since 100 and records updated at 150 and 180, the cursor becomes 180.
                    nextSince = maxOf(nextSince, updatedAt)
                    if (owner.isBlank() || peer.isBlank() || ciphertext.isEmpty()) continue
                    // Whichever side is not the current user is the peer whose key the engine
                    // needs.
                    val profileUserId = if (owner == session.profile?.userId) peer else owner
                    val peerPublicKey = session.profileForUserId(profileUserId)?.publicKey ?: ByteArray(0)
                    if (peerPublicKey.isEmpty()) continue
                    // A record that fails to decrypt or store sets a message and is skipped, so
                    // one bad record does not stop the rest of the page.
                    runCatching {
                        connectionEngine.putRemote(
                            ownerUserId = owner,
                            peerUserId = peer,
                            peerPublicKey = peerPublicKey,
                            ciphertext = ciphertext,
                            updatedAt = updatedAt,
                        )
                    }.onFailure {
                        error = "好友记录解密失败，已跳过一条"
                    }
                }
                // The cursor is only ever moved forward, and stays put when no record was newer.
                if (nextSince > since) connectionEngine.setSyncCursor(nextSince)

                // Writes the engine derives once both sides hold matching records are sent like
                // user actions; an upload failure only marks the pass as failed.
                for (put in connectionEngine.promoteMutual(nowSecs())) {
                    if (!send(put, connectionEngine)) remoteFailed = true
                }
                profilePhone()?.let { phone ->
                    connectionEngine.autoGrantPhone(phone, nowSecs()).forEach { put ->
                        if (!send(put, connectionEngine)) remoteFailed = true
                    }
                }
                updateViews(connectionEngine)
                // Clearing happens only when every upload succeeded and no new message appeared
                // during this pass.
                if (!remoteFailed && error == previousError) error = null
            }
        } catch (cancelled: CancellationException) {
            // Cancellation ends refresh quietly; the finally block still resets the flags.
            return
        } catch (error: Throwable) {
            if (ConnectionSyncErrorText.isCancellation(error)) return
            this.error = "好友同步失败：${ConnectionSyncErrorText.message(error)}"
            // After a failure the views are still rebuilt from whatever the engine already holds.
            engine?.let { updateViews(it) }
        } finally {
            isLoading = false
            refreshing.set(false)
        }
    }

    suspend fun prepareCoPresence(
        peerUserId: String,
        peerPublicKey: ByteArray,
        activityId: String,
        tokenHash: ByteArray,
        peerProof: ByteArray,
        provenance: String,
    ) {
        // ensureEngine throws when the user is not registered, so callers of these actions must
        // handle the error.
        val connectionEngine = ensureEngine()
        val put = connectionEngine.prepareCoPresenceRequest(
            peerUserId = peerUserId,
            peerPublicKey = peerPublicKey,
            activityId = activityId,
            tokenHash = tokenHash,
            peerProof = peerProof,
            provenance = provenance,
            nowSecs = nowSecs(),
        )
        send(put, connectionEngine)
        updateViews(connectionEngine)
    }

    suspend fun prepareFaceToFace(
        peerUserId: String,
        peerPublicKey: ByteArray,
        provenance: String = "当面扫码",
    ) {
        val connectionEngine = ensureEngine()
        val put = connectionEngine.prepareFaceToFaceRequest(
            peerUserId = peerUserId,
            peerPublicKey = peerPublicKey,
            provenance = provenance,
            nowSecs = nowSecs(),
        )
        send(put, connectionEngine)
        updateViews(connectionEngine)
    }

    suspend fun accept(view: ConnectionViewUi) {
        val incoming = view.peerRecord
            ?: throw ConnectionCoordinatorError("好友记录不完整，请刷新后重试")
        // An empty key counts as missing, because verification and encryption both need the peer
        // public key.
        val peerPublicKey = view.peerPublicKey.takeIf { it.isNotEmpty() }
            ?: throw ConnectionCoordinatorError("无法解析对方公钥")
        val connectionEngine = ensureEngine()
        // An exception during verification counts as a failed check, so accepting stops with an
        // error rather than a crash.
        val verified = runCatching {
            // Face-to-face records go through their own verification path; all other sources use
            // the general one.
            if (incoming.source == ConnectionRecordSource.FACE_TO_FACE) {
                connectionEngine.verifyIncomingFaceToFace(peerPublicKey, incoming)
            } else {
                connectionEngine.verifyIncoming(peerPublicKey, incoming)
            }
        }.getOrDefault(false)
        if (!verified) throw ConnectionCoordinatorError("好友凭证校验失败，已拒绝接受")
        val put = connectionEngine.accept(view.peerUserId, peerPublicKey, incoming, nowSecs())
        send(put, connectionEngine)
        // Accepting can create a connection that qualifies for automatic phone sharing, so those
        // writes are sent right away.
        profilePhone()?.let { phone ->
            connectionEngine.autoGrantPhone(phone, nowSecs()).forEach { autoPut ->
                send(autoPut, connectionEngine)
            }
        }
        updateViews(connectionEngine)
    }

    suspend fun grantPhone(view: ConnectionViewUi) {
        val myRecord = view.myRecord
            ?: throw ConnectionCoordinatorError("好友记录不完整，请刷新后重试")
        // A grant needs a phone number that decrypts from the profile; without one the user is
        // asked to fill it in.
        val phone = profilePhone() ?: throw ConnectionCoordinatorError("请先在「我的资料」填写手机号")
        if (view.peerPublicKey.isEmpty()) {
            throw ConnectionCoordinatorError("无法解析对方公钥")
        }
        val connectionEngine = ensureEngine()
        val put = connectionEngine.grantPhone(
            peerUserId = view.peerUserId,
            peerPublicKey = view.peerPublicKey,
            record = myRecord,
            phone = phone,
            nowSecs = nowSecs(),
        )
        send(put, connectionEngine)
        updateViews(connectionEngine)
    }

    /**
     * Restoring issues a fresh grant through the same path as grantPhone.
     */
    suspend fun restorePhone(view: ConnectionViewUi) = grantPhone(view)

    suspend fun revokePhone(view: ConnectionViewUi) {
        val myRecord = view.myRecord
            ?: throw ConnectionCoordinatorError("好友记录不完整，请刷新后重试")
        if (view.peerPublicKey.isEmpty()) {
            throw ConnectionCoordinatorError("无法解析对方公钥")
        }
        val connectionEngine = ensureEngine()
        val put = connectionEngine.revokePhone(
            peerUserId = view.peerUserId,
            peerPublicKey = view.peerPublicKey,
            record = myRecord,
            nowSecs = nowSecs(),
        )
        send(put, connectionEngine)
        updateViews(connectionEngine)
    }

    suspend fun autoGrantPhoneAfterProfileSave() {
        // Any failure to open the engine, such as no registration yet, makes this a silent no-op.
        val connectionEngine = runCatching { ensureEngine() }.getOrNull() ?: return
        val phone = profilePhone() ?: return
        try {
            connectionEngine.autoGrantPhone(phone, nowSecs()).forEach { put ->
                send(put, connectionEngine)
            }
            updateViews(connectionEngine)
        } catch (error: Throwable) {
            this.error = "电话授权同步失败：${ConnectionSyncErrorText.message(error)}"
        }
    }

    fun view(forUserId: String): ConnectionViewUi? = views.firstOrNull { it.peerUserId == forUserId }

    /**
     * An empty key returns null rather than matching views whose peer key is also empty.
     */
    fun view(forPublicKey: ByteArray): ConnectionViewUi? =
        forPublicKey.takeIf { !publicKeyIsEmpty(it) }?.let { key ->
            views.firstOrNull { it.peerPublicKey.contentEquals(key) }
        }

    private fun ensureEngine(): ConnectionEngine {
        val profile = session.profile
            ?: throw ConnectionCoordinatorError("请先在「我的资料」完成注册")
        val identity = session.identity ?: throw ConnectionCoordinatorError("尚未创建身份")
        // The engine is reused while it belongs to the current profile; after a profile switch the
        // old one is closed and a new one opened on the session store.
        engine?.let { existing ->
            if (engineOwnerId == profile.userId) return existing
            existing.close()
        }
        val store = session.openNativeStore()
        val opened = ConnectionEngine.open(identity, store, profile.userId)
        engine = opened
        engineOwnerId = profile.userId
        return opened
    }

    /**
     * The cursor is sent as a string, and the request is signed with the identity.
     */
    private suspend fun listConnections(since: Long, identity: Identity): JsonObject =
        session.registryClient.call(
            method = "ListConnections",
            request = buildJsonObject { put("since", since.toString()) },
            signer = identity,
        )

    private suspend fun putRemote(put: ConnectionPut) {
        putRemote(peerUserId = put.peerUserId, ciphertext = put.ciphertext)
    }

    private suspend fun putRemote(peerUserId: String, ciphertext: ByteArray) {
        val identity = session.identity ?: throw ConnectionCoordinatorError("尚未创建身份")
        session.registryClient.call(
            method = "PutConnection",
            request = buildJsonObject {
                put("peerUserId", peerUserId)
                // Ciphertext bytes are sent base64-encoded, the same form refresh decodes from
                // incoming records.
                put("ciphertext", ByteString.of(*ciphertext).base64())
            },
            signer = identity,
        )
    }

    /**
     * Returns true when the write reached the registry or fixture mode skips the network, and
     * false when it is only stored locally.
     */
    private suspend fun send(put: ConnectionPut, connectionEngine: ConnectionEngine): Boolean {
        return try {
            if (session.environment.fixture) {
                updatePending(connectionEngine)
                return true
            }
            // The write is queued before uploading, so a failed upload leaves it in the outbox for
            // flushOutbox on a later refresh.
            val pendingId = connectionEngine.enqueue(put, nowSecs())
            runCatching {
                putRemote(put)
                connectionEngine.markSent(pendingId)
                updatePending(connectionEngine)
                true
            }.getOrElse { error ->
                if (ConnectionSyncErrorText.isCancellation(error)) throw error
                // Recording the attempt may itself fail; that failure is ignored so the write
                // stays queued.
                runCatching { connectionEngine.markAttempt(pendingId) }
                this.error = "已保存，待网络恢复后同步：${ConnectionSyncErrorText.message(error)}"
                updatePending(connectionEngine)
                false
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            if (ConnectionSyncErrorText.isCancellation(error)) throw error
            this.error = "好友写入失败：${ConnectionSyncErrorText.message(error)}"
            updatePending(connectionEngine)
            false
        }
    }

    private suspend fun flushOutbox(connectionEngine: ConnectionEngine): Boolean {
        var remoteFailed = false
        // If the outbox cannot be read, nothing is flushed and the pass goes on as if it were
        // empty.
        val pending = runCatching { connectionEngine.pendingOutbox() }.getOrDefault(emptyList())
        for (connection in pending) {
            runCatching {
                putRemote(peerUserId = connection.peerUserId, ciphertext = connection.ciphertext)
                connectionEngine.markSent(connection.id)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (ConnectionSyncErrorText.isCancellation(error)) throw error
                runCatching { connectionEngine.markAttempt(connection.id) }
                this.error = "待同步好友记录发送失败：${ConnectionSyncErrorText.message(error)}"
                remoteFailed = true
            }
        }
        updatePending(connectionEngine)
        return !remoteFailed
    }

    private suspend fun updateViews(connectionEngine: ConnectionEngine) {
        // If the engine cannot list views, the UI shows an empty list rather than an error.
        val nativeViews = runCatching { connectionEngine.views() }.getOrDefault(emptyList())
        if (nativeViews.isNotEmpty()) {
            runCatching {
                // Profile loading is best effort; views whose profile is still missing are built
                // with a null profile.
                session.loadProfilesByUserIds(nativeViews.map { it.peerUserId })
            }
        }
        views = nativeViews.map { nativeView ->
            ConnectionViewUi(
                raw = nativeView,
                profile = session.profileForUserId(nativeView.peerUserId),
            )
        }
        updatePending(connectionEngine)
    }

    private fun updatePending(connectionEngine: ConnectionEngine) {
        // If the outbox cannot be read, the previous count is kept instead of showing 0.
        pendingCount = runCatching { connectionEngine.pendingOutbox().size }.getOrDefault(pendingCount)
    }

    private fun profilePhone(): String? {
        val profile = session.profile ?: return null
        // Prefer the cached profile's phone ciphertext over the session copy.
        val encrypted = runCatching {
            session.profileCache.getByPublicKey(profile.publicKey.toHex())?.phoneCiphertext
        }.getOrNull() ?: profile.phoneCiphertext
        // An empty ciphertext means no phone is set, so nothing is decrypted.
        if (encrypted.isEmpty()) return null
        // A decryption failure, missing identity or blank result all give null, which callers read
        // as no phone.
        return runCatching { session.identity?.profileDecryptPhone(encrypted) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Seconds since the Unix epoch, the unit used for every engine timestamp here.
     */
    private fun nowSecs(): Long = System.currentTimeMillis() / 1000

    private fun JsonObject.records(): List<JsonObject> {
        // A missing or non-array records field gives an empty list, and entries that are not
        // objects are dropped.
        val array = this["records"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { it as? JsonObject }
    }

    /**
     * Absent, null or non-primitive values give an empty string, which the callers treat as a
     * field to skip.
     */
    private fun JsonObject.string(key: String): String = runCatching {
        this[key]?.jsonPrimitive?.content.orEmpty()
    }.getOrDefault("")

    /**
     * Absent or non-numeric values give 0, which leaves the cursor where it was.
     */
    private fun JsonObject.long(key: String): Long = runCatching {
        this[key]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
    }.getOrDefault(0L)

    private fun publicKeyIsEmpty(value: ByteArray): Boolean = value.size == 0
}
