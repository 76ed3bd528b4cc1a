/*
 * Drives the check-in screen by holding Compose-observable state that only this class writes,
 * backed by a local check-in engine and server calls through the session. start opens the engine
 * and must run first: until then every method that needs the engine returns early, and close turns
 * them back into no-ops. refresh decides the phase from the fetched activity and the engine's
 * status. tick, called repeatedly, republishes organizer codes and reloads the QR and peers.
 * submitCode sends a check-in or queues it in the engine outbox, and replayOutbox resends queued
 * requests in order, stopping at the first failure.
 */
package dev.gather.android.features.checkin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.CheckInCodeDto
import dev.gather.android.model.CheckInDto
import dev.gather.android.model.CheckInPeerDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import dev.gather.core.CheckInDraft
import dev.gather.core.CheckInEngine
import dev.gather.core.CheckInQr
import dev.gather.core.CheckInStatus
import dev.gather.core.CoreException
import dev.gather.core.Identity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.toByteString
import java.util.concurrent.atomic.AtomicBoolean

// 协调 Android 端的签到状态机：初始化 Engine、提交签到码、离线暂存和重放 outbox。
class CheckinCoordinator(
    private val session: AppSession,
    val context: ServerContextDto,
    initialActivity: ActivityDto,
    private val initialCode: String? = null,
    private val initialBucket: ULong? = null,
    private val autoSubmit: Boolean = false,
) {
    /**
     * Stays Loading until the first refresh or a failure in start sets it; fail is the only path
     * to Error.
     */
    var phase by mutableStateOf(CheckinPhase.Loading)
        private set
    var activity by mutableStateOf(initialActivity)
        private set
    var qr by mutableStateOf<CheckInQr?>(null)
        private set
    var qrError by mutableStateOf<String?>(null)
        private set
    var codeInput by mutableStateOf(initialCode.orEmpty())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set
    var publishError by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var isOrganizer by mutableStateOf(false)
        private set
    /**
     * Epoch seconds snapshot, updated only by refresh and tick, so buckets, QR and countdown all
     * use the time of the last such call rather than the live clock.
     */
    var nowSecs by mutableStateOf(System.currentTimeMillis() / 1000)
        private set
    var checkIns by mutableStateOf<List<CheckInDto>>(emptyList())
        private set
    var peers by mutableStateOf<List<CheckinPeerRow>>(emptyList())
        private set
    var members by mutableStateOf<List<MembershipDto>>(emptyList())
        private set
    var profiles by mutableStateOf<Map<String, GlobalProfileDto>>(emptyMap())
        private set
    /**
     * pendingCount and synced change only in refreshCounts.
     */
    var pendingCount by mutableStateOf(0)
        private set
    var synced by mutableStateOf(true)
        private set

    private var engine: CheckInEngine? = null
    /**
     * busy is read and set at different points, so two overlapping calls could both pass it;
     * compareAndSet lets only one submission through.
     */
    private val submitting = AtomicBoolean(false)
    /**
     * Ensures the auto-submit of initialCode happens at most once.
     */
    private var submittedInitial = false
    private var started = false
    /**
     * Bucket whose code was last published successfully; it stays null until then, so the first
     * organizer tick always tries a publish.
     */
    private var lastPublishedBucket: ULong? = null
    /**
     * Time of the last publish attempt, used to keep unforced retries at least 10 seconds apart.
     */
    private var lastPublishAttempt = 0L
    /**
     * Time of the last roster or peer load; tick reloads only once 5 seconds have passed.
     */
    private var lastPeerRefresh = 0L
    private var fixturePeerSeeded = false

    // Seconds left in the current 900-second window.
    val secondsUntilRotation: Int
        get() = (900 - (nowSecs % 900).toInt()).coerceIn(0, 900)

    /**
     * Formats the remaining seconds as minutes and seconds, e.g. 125 gives "02:05" and a fresh
     * window of 900 gives "15:00".
     */
    val countdownText: String
        get() {
            val value = secondsUntilRotation
            return "%02d:%02d".format(value / 60, value % 60)
        }

    /**
     * Own record's token hash from the engine; null when the engine is closed, no own record
     * exists, the hash is empty, or the engine throws.
     */
    val connectionTokenHash: ByteArray?
        get() = runCatching {
            val records = engine?.checkIns().orEmpty()
            val self = engine?.ownPublicKey() ?: return@runCatching null
            records.firstOrNull { it.userPublicKey.contentEquals(self) && it.tokenHash.isNotEmpty() }?.tokenHash
        }.getOrNull()

    val isActive: Boolean get() = phase != CheckinPhase.Terminal && phase != CheckinPhase.Closed

    /**
     * Keeps input normalised as it is typed, e.g. "ab-12 c3x" becomes "AB12C3".
     */
    fun updateCodeInput(value: String) { codeInput = normalizeCode(value).take(6) }

    /**
     * started is set before anything can fail, so a failed start is never retried by a later call.
     */
    suspend fun start() {
        if (started) return
        started = true
        if (session.identity == null) {
            fail("尚未创建身份")
            return
        }
        // Organizer status must be known before opening the engine, because the engine is opened
        // in organizer or member mode.
        isOrganizer = activity.organizerPublicKey.toHex() == session.identity?.publicKeyHex()
        val opened = runCatching { session.openCheckInEngine(activity.activityId, isOrganizer) }
        opened.onSuccess { engine = it }
            .onFailure {
                fail(coreMessage(it))
                return
            }
        // In this fixture state a demo peer is seeded before the first refresh, so the roster
        // appears at once.
        if (session.environment.fixture && session.environment.fixtureState == "checkin-peer") seedFixturePeer(engine!!)
        refresh(forcePublish = true)
        replayOutbox()
        val code = initialCode
        // Auto-submit runs after refresh and replay so it sees the current phase; without
        // initialBucket it uses the current bucket.
        if (autoSubmit && code != null && !submittedInitial) {
            submittedInitial = true
            submitCode(code, initialBucket ?: engine?.currentBucket(nowSecs))
        }
    }

    /**
     * A failed activity fetch becomes the Error phase only while still Loading; later failures
     * keep the last activity and phase and return quietly.
     */
    suspend fun refresh(forcePublish: Boolean = false) {
        val engine = engine ?: return
        nowSecs = System.currentTimeMillis() / 1000
        error = null
        val loaded = runCatching { session.getActivity(activity.activityId, context) }
        loaded.onSuccess {
            activity = it
            isOrganizer = it.organizerPublicKey.toHex() == session.identity?.publicKeyHex()
        }.onFailure {
            if (phase == CheckinPhase.Loading) fail(userMessage(it))
            return
        }
        when {
            activity.isTerminal -> {
                phase = CheckinPhase.Terminal
                qr = null
                qrError = null
                refreshCounts()
                return
            }
            // Any state number other than 4 shows the Closed phase; only state 4 continues to the
            // member or organizer paths.
            activity.stateNumber != 4 -> {
                phase = CheckinPhase.Closed
                qr = null
                qrError = null
                refreshCounts()
                return
            }
        }
        if (isOrganizer.not()) {
            // An engine error counts as not checked in, so the member falls back to entering a
            // code.
            val status = runCatching { engine.status(false) }.getOrDefault(CheckInStatus.NOT_CHECKED_IN)
            when (status) {
                CheckInStatus.CHECKED_IN -> {
                    phase = CheckinPhase.CheckedIn
                    refreshQr(engine)
                    refreshPeers(engine)
                }
                CheckInStatus.MANUAL -> {
                    phase = CheckinPhase.Manual
                    qr = null
                    qrError = "补签成员没有短码，无法出示二维码"
                }
                CheckInStatus.TERMINAL -> {
                    phase = CheckinPhase.Terminal
                    qr = null
                }
                else -> {
                    phase = CheckinPhase.Member
                    qr = null
                    qrError = null
                }
            }
            refreshCounts()
            return
        }
        // The code is published before the QR and roster load, and forcePublish skips the publish
        // throttles.
        phase = CheckinPhase.Organizer
        ensurePublished(engine, forcePublish)
        refreshQr(engine)
        loadOrganizerRoster(engine)
        refreshCounts()
    }

    /**
     * nowSecs advances even when busy so the countdown keeps moving, but no work runs during a
     * submission or once the phase is Terminal or Closed.
     */
    suspend fun tick() {
        val engine = engine ?: return
        nowSecs = System.currentTimeMillis() / 1000
        if (!isActive || busy) return
        val bucket = engine.currentBucket(nowSecs)
        when (phase) {
            CheckinPhase.Organizer -> {
                // Publishes only when the bucket differs from the last successful one;
                // ensurePublished also limits retries to one per 10 seconds.
                if (lastPublishedBucket != bucket) ensurePublished(engine, force = false)
                refreshQr(engine)
                if (nowSecs - lastPeerRefresh >= 5L) loadOrganizerRoster(engine)
            }
            CheckinPhase.CheckedIn -> {
                refreshQr(engine)
                if (nowSecs - lastPeerRefresh >= 5L) refreshPeers(engine)
            }
            else -> Unit
        }
    }

    /**
     * Organizers cannot submit. The code is checked after normalisation, and the early return for
     * a wrong length has to release the submitting flag itself because it is outside the try.
     */
    suspend fun submitCode(raw: String, bucket: ULong? = null) {
        val engine = engine ?: return
        if (isOrganizer || busy || submitting.compareAndSet(false, true).not()) return
        val code = normalizeCode(raw)
        if (code.length != 6) {
            error = "签到码应为 6 位"
            submitting.set(false)
            return
        }
        val targetBucket = bucket ?: engine.currentBucket(nowSecs)
        busy = true
        error = null
        statusMessage = null
        try {
            // The draft is built locally first; errors here or while building the request reach
            // the outer catch and show as coreMessage.
            val draft = engine.prepareCheckIn(code, targetBucket, nowSecs)
            val body = createCheckInRequest(draft)
            try {
                session.createCheckIn(body, context)
                // The server has already accepted the check-in, so failing to save the draft
                // locally or mark it synced is ignored.
                runCatching { engine.saveDraft(draft) }
                runCatching { engine.markSynced() }
                codeInput = ""
                statusMessage = "签到成功"
                phase = CheckinPhase.CheckedIn
                refreshQr(engine)
                refreshCounts()
                refreshPeers(engine)
            } catch (cause: Throwable) {
                // A 4xx status is treated as a definite rejection: no draft is saved and nothing
                // is queued. The finally block still clears busy and the flag.
                if (cause is RpcError && cause.status in 400..499) {
                    error = "签到失败：${cause.userMessage}"
                    return
                }
                // Keep the check-in locally and queue it for replay.
                runCatching { engine.saveDraft(draft) }
                runCatching {
                    engine.enqueueCheckIn(JsonProtocol.json.encodeToString(JsonObject.serializer(), body).toByteArray())
                }
                phase = CheckinPhase.CheckedIn
                refreshQr(engine)
                refreshCounts()
                statusMessage = "已离线暂存，联网后自动同步（不会重复签到）。"
            }
        } catch (cause: Throwable) {
            error = coreMessage(cause)
        } finally {
            busy = false
            submitting.set(false)
        }
    }

    /**
     * Records run in the order the engine returns them. On the first failure counts are refreshed
     * and the loop stops, leaving that record and later ones pending for the next call.
     */
    suspend fun replayOutbox() {
        val engine = engine ?: return
        val records = runCatching { engine.pendingOutbox() }.getOrDefault(emptyList())
        for (record in records) {
            // Payloads that are not a JSON object, such as an array, become null and are marked
            // done without being sent.
            val payload = runCatching { JsonProtocol.json.parseToJsonElement(String(record.payload)) as JsonObject }.getOrNull()
            if (payload == null) {
                runCatching { engine.markOutboxDone(record.id) }
                continue
            }
            runCatching {
                // Unknown kinds and publish records without "codes" succeed without a call and are
                // marked done; a codes list that cannot be decoded is published as an empty list.
                when (record.kind) {
                    "CreateCheckIn" -> {
                        session.createCheckIn(payload, context)
                        runCatching { engine.markSynced() }
                    }
                    "PublishCheckInCodes" -> {
                        val element = payload["codes"]
                        if (element != null) {
                            val codes = runCatching {
                                JsonProtocol.json.decodeFromJsonElement(ListSerializer(CheckInCodeDto.serializer()), element)
                            }.getOrNull().orEmpty()
                            session.publishCheckInCodes(activity.activityId, codes, context)
                        }
                    }
                    else -> Unit
                }
            }.onSuccess {
                runCatching { engine.markOutboxDone(record.id) }
            }.onFailure {
                refreshCounts()
                return
            }
        }
        refreshCounts()
    }

    fun noteStatus(message: String) {
        statusMessage = message
        error = null
    }

    fun clearStatus() {
        statusMessage = null
        error = null
    }

    /**
     * started stays true, so a closed coordinator cannot be restarted by calling start again.
     */
    fun close() {
        engine?.close()
        engine = null
    }

    /**
     * Example: an unforced attempt at 1000 sets lastPublishAttempt, one at 1005 is skipped, and
     * one at 1010 tries again. A failure both queues the request and leaves lastPublishedBucket
     * unchanged, so tick keeps retrying directly as well.
     */
    private suspend fun ensurePublished(engine: CheckInEngine, force: Boolean) {
        val bucket = engine.currentBucket(nowSecs)
        if (force.not() && lastPublishedBucket == bucket) return
        if (force.not() && nowSecs - lastPublishAttempt < 10L) return
        lastPublishAttempt = nowSecs
        val entry = runCatching { engine.preparePublish(bucket) }.getOrElse {
            publishError = "码表生成失败：${coreMessage(it)}"
            return
        }
        // The wire DTO carries the bucket as a Long, while the queued request in publishRequest
        // writes it as a string.
        val wire = CheckInCodeDto(bucket.toLong(), entry.tokenHash)
        runCatching { session.publishCheckInCodes(activity.activityId, listOf(wire), context) }.fold(
            onSuccess = {
                lastPublishedBucket = bucket
                publishError = null
            },
            onFailure = {
                publishError = "码表上传失败：${userMessage(it)}"
                runCatching {
                    engine.enqueuePublish(JsonProtocol.json.encodeToString(JsonObject.serializer(), publishRequest(bucket, entry.tokenHash)).toByteArray())
                }
            },
        )
    }

    /**
     * In the check-in-peer fixture state the seeded roster is kept and no server calls are made.
     */
    private suspend fun loadOrganizerRoster(engine: CheckInEngine) {
        if (session.environment.fixture && session.environment.fixtureState == "checkin-peer") {
            if (fixturePeerSeeded.not()) seedFixturePeer(engine)
            return
        }
        lastPeerRefresh = nowSecs
        runCatching { session.listCheckIns(activity.activityId, context) }
            .onSuccess { checkIns = it }
            .onFailure { error ->
                val rpc = error as? RpcError
                // On a 403 the roster falls back to the peers visible with the organizer's current
                // token hash; any other failure leaves checkIns as it was.
                if (rpc?.status == 403) {
                    runCatching {
                        val token = engine.preparePublish(engine.currentBucket(nowSecs))
                        val peers = session.listCheckInPeers(activity.activityId, token.tokenHash, context)
                        checkIns = peers.map { it.toCheckInDto(activity.activityId) }
                    }
                }
            }
        runCatching {
            val serverMembers = session.serverMembers(context)
            members = serverMembers
            // Profiles are loaded for server members plus checked-in users, skipping empty keys;
            // if anything here fails, members and profiles keep their earlier values.
            profiles = session.loadProfiles((serverMembers.map { it.userPublicKey } + checkIns.map { it.userPublicKey }).filter(ByteArray::isNotEmpty))
        }
    }

    /**
     * Builds a demo roster: the organizer checks itself in with its own code, then a second
     * identity made from a fixed secret opens its own engine on the native store, checks in with
     * the same code, and its proof is saved as a peer.
     */
    private fun seedFixturePeer(engine: CheckInEngine) {
        if (fixturePeerSeeded) return
        fixturePeerSeeded = true
        val bucket = engine.currentBucket(nowSecs)
        val organizer = engine.organizerCode(bucket)
        val draft = engine.prepareCheckIn(organizer, bucket, nowSecs)
        engine.saveDraft(draft)
        val peerIdentity = Identity.fromSecret(ByteArray(32) { 100 })
        // Turns the hex public key back into bytes two characters at a time.
        val peerKey = peerIdentity.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val verifierDraft = runCatching {
            CheckInEngine.open(peerIdentity, session.openNativeStore(), activity.activityId, false).use { verifier ->
                verifier.prepareCheckIn(organizer, bucket, nowSecs).also { verifier.saveDraft(it) }
            }
        }.getOrNull() ?: return
        runCatching { engine.savePeer(peerKey, verifierDraft.proof, verifierDraft.signedAt, verifierDraft.deviceSeq) }
        val profile = GlobalProfileDto("fixture-checkin-peer", "fixture-checkin-peer", "示例同伴", publicKey = peerKey, updatedAt = nowSecs)
        session.profileCache.put(profile)
        profiles = profiles + (peerKey.toHex() to profile)
        val ownProfile = session.profile
        if (ownProfile != null) profiles = profiles + (ownProfile.publicKey.toHex() to ownProfile)
        checkIns = listOf(
            CheckInDto(activity.activityId, engine.ownPublicKey(), "CHECK_IN_METHOD_QR", tokenHash = draft.tokenHash, proof = draft.proof, signedAt = draft.signedAt, deviceSeq = draft.deviceSeq.toLong()),
            CheckInDto(activity.activityId, peerKey, "CHECK_IN_METHOD_QR", tokenHash = verifierDraft.tokenHash, proof = verifierDraft.proof, signedAt = verifierDraft.signedAt, deviceSeq = verifierDraft.deviceSeq.toLong()),
        )
        // The first entry is the organizer's own record, so only the second becomes a peer row.
        peers = checkIns.drop(1).map { CheckinPeerRow(it.userPublicKey, it.proof, it.signedAt, it.manual) }
        refreshCounts()
    }

    /**
     * Peers can be looked up only with the own record's token hash; without it the list is
     * cleared.
     */
    private suspend fun refreshPeers(engine: CheckInEngine) {
        lastPeerRefresh = nowSecs
        val records = runCatching { engine.checkIns() }.getOrDefault(emptyList())
        val self = records.firstOrNull { it.userPublicKey.contentEquals(engine.ownPublicKey()) }
        if (self == null || self.tokenHash.isEmpty()) {
            peers = emptyList()
            return
        }
        runCatching {
            val dtos = session.listCheckInPeers(activity.activityId, self.tokenHash, context)
            dtos.forEach { runCatching { engine.savePeer(it.userPublicKey, it.proof, it.signedAt, it.deviceSeq.toULong()) } }
            // Server rows are stored in the engine first and the list is then read back from the
            // engine, so it also shows peers saved earlier; a failed server call leaves peers
            // unchanged.
            peers = runCatching { engine.peers() }.getOrDefault(emptyList()).map {
                CheckinPeerRow(it.proverPublicKey, it.proof, it.signedAt, false)
            }
            profiles = profiles + session.loadProfiles(peers.map { it.userPublicKey }.filter(ByteArray::isNotEmpty))
        }
    }

    /**
     * On failure the QR is cleared and the engine's message is shown in its place.
     */
    private fun refreshQr(engine: CheckInEngine) {
        runCatching { engine.checkInQr(nowSecs) }
            .onSuccess {
                qr = it
                qrError = null
            }
            .onFailure {
                qr = null
                qrError = coreMessage(it)
            }
    }

    /**
     * synced defaults to true when there is no own record.
     */
    private fun refreshCounts() {
        val engine = engine ?: return
        val state = runCatching { engine.checkIns() }.getOrDefault(emptyList())
        val mine = state.firstOrNull { it.userPublicKey.contentEquals(engine.ownPublicKey()) }
        synced = mine?.synced ?: true
        pendingCount = runCatching { engine.pendingOutbox().size }.getOrDefault(0)
    }

    /**
     * Byte fields are sent as base64 and the numeric fields as strings. The same object is queued
     * on offline failure and replayed unchanged.
     */
    private fun createCheckInRequest(draft: CheckInDraft) = buildJsonObject {
        put("activityId", draft.activityId)
        put("method", "CHECK_IN_METHOD_QR")
        put("tokenHash", draft.tokenHash.toByteString().base64())
        put("proof", draft.proof.toByteString().base64())
        put("signedAt", draft.signedAt.toString())
        put("deviceSeq", draft.deviceSeq.toString())
        put("recordCiphertext", draft.recordCiphertext.toByteString().base64())
        put("manual", false)
    }

    /**
     * Uses the shape replayOutbox reads back: a "codes" array of bucket and tokenHash objects.
     */
    private fun publishRequest(bucket: ULong, tokenHash: ByteArray) = buildJsonObject {
        put("activityId", activity.activityId)
        put("codes", JsonArray(listOf(buildJsonObject {
            put("bucket", bucket.toString())
            put("tokenHash", tokenHash.toByteString().base64())
        })))
    }

    /**
     * Sets Error and the message but leaves the engine and the other state as they are.
     */
    private fun fail(message: String) {
        phase = CheckinPhase.Error
        error = message
    }

    /**
     * The check on code < 128 drops letters and digits outside ASCII, such as fullwidth digits,
     * even though they pass isLetterOrDigit.
     */
    private fun normalizeCode(value: String): String = value.uppercase()
        .filter { it.isLetterOrDigit() && it.code < 128 }
        .take(6)

    /**
     * Uses the server's user message for RPC errors and falls back to coreMessage for everything
     * else.
     */
    private fun userMessage(error: Throwable): String = (error as? RpcError)?.userMessage ?: coreMessage(error)

    /**
     * Uses the exception's own message when it has one, with a separate fallback for engine
     * errors.
     */
    private fun coreMessage(error: Throwable): String = when (error) {
        is CoreException -> error.message ?: "本机签到状态不可用"
        else -> error.message ?: "操作失败"
    }
}

/**
 * Peer rows are always mapped as QR and not manual, and tokenHash keeps the DTO default.
 */
internal fun CheckInPeerDto.toCheckInDto(activityId: String): CheckInDto = CheckInDto(
    activityId = activityId,
    userPublicKey = userPublicKey,
    method = "CHECK_IN_METHOD_QR",
    manual = false,
    proof = proof,
    signedAt = signedAt,
    deviceSeq = deviceSeq,
)
