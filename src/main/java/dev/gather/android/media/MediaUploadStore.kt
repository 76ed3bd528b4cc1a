/*
 * Stores each upload as JSON bytes under its own per-id key, and keeps a JSON list of ids under
 * one index key that all listing goes through. Every public method locks on the store instance, so
 * an entry write and its index update do not interleave with other calls on the same object. An
 * unreadable entry or index becomes null or an empty list instead of throwing.
 */
package dev.gather.android.media

import dev.gather.android.networking.JsonProtocol
import dev.gather.core.NativeStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Persists pending media uploads in the [NativeStore], one entry per media id plus an index of ids.
 */
class MediaUploadStore(private val store: NativeStore) {
    fun save(pending: PendingMediaUpload) {
        // The entry is written first, and an id already in the index is not added again, so a
        // re-save only overwrites the entry.
        synchronized(this) {
            store.kvPut(key(pending.mediaId), encode(pending))
            val ids = loadIndex().toMutableList()
            if (pending.mediaId !in ids) {
                ids += pending.mediaId
                saveIndex(ids)
            }
        }
    }

    /**
     * all() calls this while already holding the lock, which works because JVM monitors are
     * reentrant.
     */
    fun get(mediaId: String): PendingMediaUpload? = synchronized(this) {
        val bytes = store.kvGet(key(mediaId)) ?: return null
        // JSON that does not decode returns null, the same as a missing key.
        runCatching {
            JsonProtocol.json.decodeFromString(PendingMediaUpload.serializer(), bytes.decodeToString())
        }.getOrNull()
    }

    /** Returns every readable upload by creation time, pruning index entries that no longer decode. */
    fun all(): List<PendingMediaUpload> = synchronized(this) {
        val ids = loadIndex()
        val values = mutableListOf<PendingMediaUpload>()
        val liveIds = mutableListOf<String>()
        for (id in ids) {
            val value = get(id)
            if (value != null) {
                values += value
                liveIds += id
            }
        }
        // The index is rewritten only when ids were dropped: for example, [a, b, c] with b
        // unreadable becomes [a, c].
        if (liveIds.size != ids.size) {
            saveIndex(liveIds)
        }
        // Records are ordered by createdAt, and the sort is stable, so equal times keep their
        // index order.
        values.sortedBy { it.createdAt }
    }

    fun pending(activityId: String): List<PendingMediaUpload> = synchronized(this) {
        all().filter { it.activityId == activityId }
    }

    fun delete(mediaId: String) {
        synchronized(this) {
            store.kvDelete(key(mediaId))
            // The index is rewritten even when the id was not in it.
            saveIndex(loadIndex().filterNot { it == mediaId })
        }
    }

    private fun loadIndex(): List<String> {
        val bytes = store.kvGet(INDEX_KEY) ?: return emptyList()
        // An index that does not decode reads as empty, so all() then returns nothing.
        return runCatching {
            JsonProtocol.json.decodeFromString(ListSerializer(String.serializer()), bytes.decodeToString())
        }.getOrDefault(emptyList())
    }

    private fun saveIndex(ids: List<String>) {
        store.kvPut(
            INDEX_KEY,
            JsonProtocol.json.encodeToString(ListSerializer(String.serializer()), ids).toByteArray(),
        )
    }

    private fun encode(pending: PendingMediaUpload): ByteArray =
        JsonProtocol.json.encodeToString(PendingMediaUpload.serializer(), pending).toByteArray()

    private fun key(mediaId: String): String = PREFIX + mediaId

    companion object {
        private const val PREFIX = "media.upload.pending."
        private const val INDEX_KEY = "media.upload.index"
    }
}
