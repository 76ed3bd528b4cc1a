/*
 * Drives one activity's discussion thread. It opens an engine for the thread, lists the thread's
 * frames from the server and passes each one to the engine, then exposes the decoded messages,
 * status, error and busy flag as Compose state. Frames the engine produces are appended back to
 * the same server thread: replies, bootstrap frames, and sent text or media. A persisted timestamp
 * floor limits which frames `poll` reads, and `resetGroup` raises that floor past every existing
 * frame. The `seen` set holds frame digests, so a message sent locally is not shown twice when the
 * same bytes come back through `poll`.
 */
package dev.gather.android.features.discussion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionEngine
import dev.gather.core.DiscussionMedia
import dev.gather.core.DiscussionStatus
import java.security.MessageDigest

/**
 * 共享讨论区协调器：MLS 帧经服务器讨论线程收发。
 *
 * 轮询只处理 `sentAt` 不早于帧时间前沿的帧。前沿持久化到 native KV，跨重启仍有效。
 * reset（群状态重置）把前沿推到 max+1，跳过全部旧帧。
 * 本地展示按帧内容摘要去重。
 */
class DiscussionCoordinator(
    private val session: AppSession,
    private val context: ServerContextDto,
    private val activity: ActivityDto,
    private val isOrganizer: Boolean,
    private val threadId: String = "t:${activity.activityId}",
) {
    /** 每个讨论区打开一个 MLS engine；打开失败时为 null。 */
    private val engine: DiscussionEngine? = runCatching {
        session.openDiscussionEngine(context.serverId, threadId, isOrganizer)
    }.getOrNull()

    var messages by mutableStateOf(listOf<DiscussionUiMessage>())
        private set
    /**
     * Starts from the engine's own status, or NOT_CREATED when the engine could not be opened.
     */
    var status by mutableStateOf(engine?.status() ?: DiscussionStatus.NOT_CREATED)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    private var initialized = false
    /**
     * Holds SHA-256 digests of frames already turned into messages. Only `resetGroup` clears it.
     */
    private val seen = mutableSetOf<String>()

    /** 帧时间前沿持久化到 native KV，跨重启仍有效；键由本机身份、服务器与线程共同分区。 */
    private val nativeStore = runCatching { session.openNativeStore() }.getOrNull()
    /**
     * When there is no identity, the string template writes "null" into that part of the key.
     */
    private val floorKey =
        "discussion:frameFloor:${session.identity?.publicKeyHex()}:${context.serverId}:$threadId"
    /**
     * A missing store, a missing entry, a read failure or a non-numeric value all give 0, so every
     * frame passes the filter.
     */
    private var frameFloor: Long = runCatching {
        nativeStore?.kvGet(floorKey)?.toString(Charsets.UTF_8)?.toLongOrNull()
    }.getOrNull() ?: 0L

    /** 拉取一轮讨论帧；首次接入时追加引擎的 bootstrap 帧。 */
    suspend fun poll() {
        val engine = engine
        if (engine == null) {
            error = "讨论区初始化失败"
            return
        }
        // A poll that starts while another operation holds `busy` returns without fetching
        // anything.
        if (busy) return
        busy = true
        try {
            // 只处理 sentAt 不早于 frameFloor 的帧，重置前的旧帧被跳过。
            val frames = session.listDiscussionThread(context, threadId)
                .filter { it.sentAt >= frameFloor }
            for (frame in frames) {
                // Frames with no ciphertext never reach the engine.
                if (frame.mlsCiphertext.isEmpty()) {
                    continue
                }
                // 入站帧产生的应答帧以原帧的 sentAt 追加回线程。
                val received = engine.receive(frame.mlsCiphertext, frame.senderPublicKey, frame.sentAt)
                received.message?.let { msg ->
                    val key = frameKey(frame.mlsCiphertext)
                    // `add` returns false for a digest already present, which suppresses the
                    // duplicate.
                    if (seen.add(key)) {
                        messages = messages + DiscussionUiMessage(
                            id = key,
                            senderPublicKey = msg.senderPublicKey,
                            sentAt = msg.sentAt,
                            text = msg.text,
                            media = msg.media,
                            mine = msg.senderPublicKey.contentEquals(engine.ownPublicKey()),
                        )
                    }
                }
                received.outbound.forEach { own ->
                    session.appendDiscussionThread(context, threadId, own.frame, frame.sentAt)
                }
            }
            if (!initialized) {
                // The flag is set before the bootstrap frames are appended. If appending fails,
                // the next poll does not retry the bootstrap; only `resetGroup` clears the flag.
                initialized = true
                // 首次接入时追加引擎的 bootstrap 帧。
                engine.bootstrap().forEach { own ->
                    session.appendDiscussionThread(context, threadId, own.frame)
                }
            }
            status = engine.status()
            // Any status other than STALE clears an earlier error.
            error = if (status == DiscussionStatus.STALE) "群状态已落后，请重置本机群状态后重新加入" else null
        } catch (failure: Throwable) {
            error = "讨论区同步失败：${failure.message ?: "请稍后重试"}"
        } finally {
            busy = false
        }
    }

    suspend fun sendText(text: String) {
        val engine = engine ?: return
        // Blank input returns without touching `busy`, `error` or `messages`.
        val value = text.trim()
        if (value.isEmpty()) return
        busy = true
        try {
            val own = engine.sendText(value)
            session.appendDiscussionThread(context, threadId, own.frame)
            val pub = engine.ownPublicKey()
            // Local clock in whole seconds, not a timestamp taken from the server.
            val sentAt = System.currentTimeMillis() / 1000
            val key = frameKey(own.frame)
            if (seen.add(key)) {
                messages = messages + DiscussionUiMessage(
                    key,
                    pub,
                    sentAt,
                    value,
                    mine = true,
                )
            }
            error = null
        } catch (failure: Throwable) {
            error = "发送失败：${failure.message ?: "请重试"}"
        } finally {
            busy = false
        }
    }

    suspend fun sendMedia(text: String, media: List<DiscussionMedia>): Boolean {
        val engine = engine ?: return false
        val value = text.trim()
        // The Boolean tells the caller whether a frame was sent. Empty text is allowed when media
        // is attached.
        if (value.isEmpty() && media.isEmpty()) return false
        busy = true
        return try {
            val own = engine.sendMedia(value, media)
            session.appendDiscussionThread(context, threadId, own.frame)
            val pub = engine.ownPublicKey()
            val sentAt = System.currentTimeMillis() / 1000
            val key = frameKey(own.frame)
            if (seen.add(key)) {
                messages = messages + DiscussionUiMessage(
                    key,
                    pub,
                    sentAt,
                    value,
                    media,
                    true,
                )
            }
            error = null
            true
        } catch (failure: Throwable) {
            error = "发送失败：${failure.message ?: "请重试"}"
            false
        } finally {
            busy = false
        }
    }

    /** 群状态重置：重置引擎，把帧级 frameFloor 推进到当前 max+1（跳过全部旧帧），清空本地展示后重新拉取。 */
    suspend fun resetGroup() {
        val engine = engine ?: return
        busy = true
        try {
            val frames = session.listDiscussionThread(context, threadId)
            // If the latest frame is at 500, the floor becomes 501. An empty thread gives 0, so
            // the floor becomes at least 1. `maxOf` stops the floor from moving backward.
            val latest = frames.maxOfOrNull { it.sentAt } ?: 0L
            engine.reset()
            // 跳过全部旧帧并持久化新前沿；写入失败时忽略。
            frameFloor = maxOf(frameFloor, latest + 1)
            // A write failure leaves the new floor in memory only, so it is lost after a restart.
            runCatching { nativeStore?.kvPut(floorKey, frameFloor.toString().toByteArray(Charsets.UTF_8)) }
            messages = emptyList()
            seen.clear()
            // Clearing the flag makes the following `poll` append bootstrap frames again.
            initialized = false
            status = engine.status()
            error = null
            // poll 在 busy 时直接返回，先放开才能真正重新拉取。
            busy = false
            // `poll` catches its own failures, so the catch below only handles errors from
            // listing, reset or status.
            poll()
        } catch (failure: Throwable) {
            error = "重置失败：${failure.message ?: "请重试"}"
        } finally {
            busy = false
        }
    }

    /** 已展示消息的稳定键：帧内容的 SHA-256 十六进制摘要。 */
    private fun frameKey(frame: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(frame).joinToString("") { "%02x".format(it) }

    fun close() {
        // Does nothing when the engine failed to open. Later calls would use a closed engine.
        engine?.close()
    }
}
