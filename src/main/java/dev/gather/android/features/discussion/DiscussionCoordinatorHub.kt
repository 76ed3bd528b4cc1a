/*
 * Each acquire is paired with one release. The key is server id and thread id joined by a colon,
 * and the thread id defaults to "t:" plus the activity id. All three public methods synchronize on
 * the hub.
 */
package dev.gather.android.features.discussion

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

/** 进程内讨论协调器中心：同一 server/thread 只保留一个 coordinator，按引用计数释放。 */
class DiscussionCoordinatorHub {
    /**
     * references counts outstanding acquires and is changed in place.
     */
    private data class Entry(val coordinator: DiscussionCoordinator, var references: Int)

    private val entries = linkedMapOf<String, Entry>()

    @Synchronized
    fun acquire(
        session: AppSession,
        context: ServerContextDto,
        activity: ActivityDto,
        isOrganizer: Boolean,
        threadId: String = "t:${activity.activityId}",
    ): DiscussionCoordinator {
        val key = key(context.serverId, threadId)
        val existing = entries[key]
        /**
         * A later acquire reuses the existing coordinator even with a different session, activity
         * or organizer flag; those arguments only matter on creation.
         */
        if (existing != null) {
            existing.references += 1
            return existing.coordinator
        }
        val created = DiscussionCoordinator(session, context, activity, isOrganizer, threadId)
        entries[key] = Entry(created, 1)
        return created
    }

    @Synchronized
    fun release(coordinator: DiscussionCoordinator) {
        // Looks the coordinator up by identity with a linear scan. A coordinator this hub does not
        // hold is ignored.
        val key = entries.entries.firstOrNull { it.value.coordinator === coordinator }?.key ?: return
        val entry = entries[key] ?: return
        entry.references -= 1
        // For example, after two acquires the first release takes 2 to 1 and keeps it; the second
        // takes 1 to 0, then removes and closes it.
        if (entry.references <= 0) {
            entries.remove(key)
            coordinator.close()
        }
    }

    @Synchronized
    fun closeAll() {
        // runCatching stops one failing close from skipping the rest; outstanding references are
        // dropped.
        entries.values.forEach { runCatching { it.coordinator.close() } }
        entries.clear()
    }

    private fun key(serverId: String, threadId: String): String = "$serverId:$threadId"
}
