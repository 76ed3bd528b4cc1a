package dev.gather.android.session

import android.content.Context
import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.features.discussion.DiscussionCoordinator
import dev.gather.android.features.discussion.DiscussionCoordinatorHub
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaCache
import dev.gather.android.media.MediaClient
import dev.gather.android.media.MediaGateway
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.PersistedContextV1
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.publicKeyHex
import dev.gather.android.networking.RpcError
import dev.gather.android.platform.security.IdentityStore
import dev.gather.android.platform.storage.AppPaths
import dev.gather.core.Identity
import dev.gather.core.NativeStore
import java.io.File

class AppSession(
    private val context: Context,
    private val environment: AppEnvironment,
    private val identityStore: IdentityStore,
    private val persistedStore: PersistedContextStore,
    private val profileCache: ProfileCache,
    private var persisted: PersistedContextV1,
) {
    private var nativeStore: NativeStore? = null
    private var mediaCacheValue: MediaCache? = null
    private var mediaBitmapLoaderValue: MediaBitmapLoader? = null
    private val discussionCoordinatorHub = DiscussionCoordinatorHub(this, environment)

    /**
     * 使用当前客户端身份创建该服务域的媒体客户端。
     */
    fun mediaClient(context: ServerContextDto): MediaClient = MediaClient(context.endpoint, checkNotNull(identity) { "尚未创建身份" })

    fun mediaGateway(
        context: ServerContextDto,
    ): MediaGateway = if (environment.fixture && environment.fixtureState == "review-gallery") FixtureMediaData.gateway() else mediaClient(context)

    fun acquireDiscussionCoordinator(
        context: ServerContextDto,
        activity: ActivityDto,
        isOrganizer: Boolean,
        threadId: String = "t:${activity.activityId}",
    ): DiscussionCoordinator = discussionCoordinatorHub.acquire(this, context, activity, isOrganizer, threadId)

    fun formalDiscussionCoordinator(
        context: ServerContextDto,
        activity: ActivityDto,
        isOrganizer: Boolean,
    ): DiscussionCoordinator {
        val threadId = activity.formalThreadId
        return acquireDiscussionCoordinator(
            context = context,
            activity = activity,
            isOrganizer = isOrganizer,
            threadId = if (threadId.isBlank()) "f:${activity.activityId}" else threadId,
        )
    }

    fun releaseDiscussionCoordinator(coordinator: DiscussionCoordinator) {
        discussionCoordinatorHub.release(coordinator)
    }

    fun clearIdentityBoundState(keepIdentity: Boolean = false) {
        setServers(emptyList())
        setCurrentServerId(null)
        setServerConfigs(emptyMap())
        setProfile(null)
        setRegistrationSkipped(false)
        setIdentityBackedUp(false)
        resetConnectionCoordinator()
        discussionCoordinatorHub.closeAll()
        // Discussion state is cleared before the store is closed. A failure here is swallowed so
        // the close and later teardown still run.
        runCatching { nativeStore?.clearDiscussionState() }
        nativeStore?.close()
        nativeStore = null
        mediaBitmapLoaderValue?.clear()
        mediaBitmapLoaderValue = null
        mediaCacheValue?.clearTemporary()
        mediaCacheValue = null
        profileCache.clear()
        // With keepIdentity the identity survives, and only state bound to it is dropped.
        if (!keepIdentity) setIdentity(null)
        // Saves the emptied server list, flags and pending joins.
        persist()
    }

    /**
     * Unlike clearIdentityBoundState, this keeps identity, profile and persisted fields and writes
     * nothing.
     */
    fun close() {
        resetConnectionCoordinator()
        discussionCoordinatorHub.closeAll()
        nativeStore?.close()
        nativeStore = null
        mediaBitmapLoaderValue?.clear()
        mediaBitmapLoaderValue = null
        mediaCacheValue?.clearTemporary()
        mediaCacheValue = null
    }

    private fun applyProfile(value: GlobalProfileDto) {
        val publicKey = publicKeyHex(value)
        // The profile is adopted only when shouldAdoptProfile accepts its key, but it is always
        // cached.
        if (shouldAdoptProfile(publicKey, identity?.publicKeyHex())) setProfile(value)
        profileCache.put(value)
    }

    /**
     * 安装固定的调试数据。
     */
    private fun installFixture() {
        var secret = ByteArray(32) { if (environment.fixtureIdentity == "owner") 1 else 0x7f }
        setIdentity(Identity.fromSecret(secret))
        if (environment.fixtureIdentity == "owner") {
            secret = ByteArray(32) { 0x7f }
        }
        // Always the public key of the all-0x7f secret, so it matches the session identity unless
        // fixtureIdentity is "owner".
        FixtureData.checkinOrganizer = Identity.fromSecret(secret).exportPublicKey()
        setProfile(
            GlobalProfileDto(
                accountId = "fixture-user",
                nickname = "fixture",
                displayName = "测试用户",
                email = "fixture@example.invalid",
                emailVerified = true,
                publicKey = identity!!.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                createdAt = 1_700_000_000L,
                updatedAt = 1_700_000_000L,
            ),
        )
        setServers(listOf(FixtureData.server))
        setCurrentServerId(FixtureData.server.serverId)
        setRegistrationSkipped(true)
        setIdentityBackedUp(true)
        setStartupState(StartupState.Tabs)
        setLastError(null)
    }

    /**
     * 删除身份、持久化字段和本地数据库文件。
     */
    private fun resetLocal() {
        resetConnectionCoordinator()
        identityStore.deleteAll()
        persistedStore.clear()
        profileCache.clear()
        // Removes the database file together with its -wal, -shm and -journal companions, so no
        // leftover journal pairs with a fresh database.
        listOf("", "-wal", "-shm", "-journal").forEach { File(AppPaths.databaseFile(context).absolutePath + it).delete() }
        setIdentity(null)
        setProfile(null)
        setServers(emptyList())
        setCurrentServerId(null)
        setServerConfigs(emptyMap())
        setPendingJoins(emptyList())
        setRegistrationSkipped(false)
        setIdentityBackedUp(false)
        // The store was already cleared, so this resets only the in-memory copy.
        persisted = PersistedContextV1()
    }

    /**
     * 将当前字段写入存储。
     */
    private fun persist() {
        // Only these five fields are refreshed. Other persisted fields keep their previous values.
        persisted = persisted.copy(
            servers = servers,
            currentServerId = currentServerId,
            identityBackedUp = identityBackedUp,
            registrationSkipped = registrationSkipped,
            pendingJoins = pendingJoins,
        )
        persistedStore.save(persisted)
    }

    /**
     * 返回可用于界面显示的错误文本。
     */
    private fun userFacing(error: Throwable): String = if (error is RpcError) {
        error.userMessage
    } else {
        "网络不可用，请检查连接后重试"
    }
}
