package dev.gather.android.session

import android.content.Context
import dev.gather.android.AppEnvironment
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.profile
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import dev.gather.android.platform.security.IdentityStore
import dev.gather.core.Identity
import dev.gather.core.NativeStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.toByteString

/**
 * Holds the app session. Among other things it recovers identities, registers and
 * updates profiles, refreshes server info, and lazily creates the media and
 * connection helpers.
 */
class AppSession(
    private val context: Context,
    private val environment: AppEnvironment,
    private val identityStore: IdentityStore,
    private val transport: OkHttpRpcTransport,
    private val registryClient: RegistryClient,
    private val profileCache: ProfileCache,
) {
    suspend fun recoverIdentity(requestId: String, code: String): GlobalProfileDto {
        val replacement = Identity.generate()
        // Hex string to raw key bytes, two digits per byte.
        val replacementPublicKey = replacement.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val recovered = registryClient.call(
            "RecoverIdentity",
            buildJsonObject {
                put("requestId", requestId)
                put("code", code.trim())
                put("newPublicKey", replacementPublicKey.toByteString().base64())
            },
            replacement,
        ).profile() ?: throw RpcError("RecoverIdentity", -1, "")
        clearIdentityBoundState(keepIdentity = false)
        identityStore.replace(replacement)
        identity = replacement
        profile = recovered
        profileCache.put(recovered)
        registrationSkipped = false
        identityBackedUp = true
        startupState = StartupState.Tabs
        persist()
        return recovered
    }

    suspend fun refreshServers() {
        if (environment.fixture) return
        val current = servers
        if (current.isEmpty()) return
        var changed = false
        // Servers without an endpoint or whose info request fails keep their stored entry.
        val refreshed =
            current.map { entry ->
                if (entry.endpoint.isBlank()) return@map entry
                try {
                    val response =
                        ServerClient(entry.endpoint, transport).call(
                            "ServerInfo",
                            buildJsonObject { put("serverId", entry.serverId) },
                        )
                    val info = response["serverInfo"] as? JsonObject ?: response
                    val refreshedName = info["name"]?.toString()?.trim(*charArrayOf()) ?: entry.name
                    val refreshedDescription = info["description"]?.toString()?.trim(*charArrayOf()) ?: entry.description
                    changed = true
                    entry.copy(
                        name = refreshedName,
                        description = refreshedDescription,
                    )
                } catch (_: Exception) {
                    entry
                }
            }
        if (changed) {
            servers = refreshed
            persist()
        }
    }

    suspend fun registerProfile(
        username: String,
        nickname: String,
        email: String,
        avatar: ByteArray?,
    ): GlobalProfileDto {
        val currentIdentity = identity ?: throw IllegalStateException("")
        val registered =
            try {
                registryClient.call(
                    "RegisterProfile",
                    buildJsonObject {
                        put("username", username)
                        put("nickname", nickname)
                        put("email", email)
                        if (avatar != null && avatar.isNotEmpty()) {
                            put("avatar", avatar.toByteString().base64())
                        }
                    },
                    currentIdentity,
                )
            } catch (error: RpcError) {
                if (!error.isConflict()) throw error
                registryClient.call(
                    "GetProfile",
                    buildJsonObject {
                        put("publicKey", exportPublicKey(currentIdentity).toByteString().base64())
                    },
                )
            }
        val finalProfile = registered.profile() ?: throw RpcError("RegisterProfile", -1, "")
        applyProfile(finalProfile)
        registrationSkipped = false
        startupState = StartupState.Tabs
        persist()
        return finalProfile
    }

    suspend fun updateProfile(
        nickname: String,
        email: String,
        phoneCiphertext: ByteArray?,
        avatar: ByteArray?,
    ): GlobalProfileDto {
        val currentIdentity = identity ?: throw IllegalStateException("")
        val updated: JsonObject =
            registryClient.call(
                "UpdateProfile",
                buildJsonObject {
                    put("nickname", nickname)
                    put("email", email)
                    if (phoneCiphertext != null) {
                        put("phoneCiphertext", phoneCiphertext.toByteString().base64())
                    }
                    if (avatar != null && avatar.isNotEmpty()) {
                        put("avatar", avatar.toByteString().base64())
                    }
                },
                currentIdentity,
            )
        val updatedProfile = updated.profile() ?: throw RpcError("UpdateProfile", -1, "")
        applyProfile(updatedProfile)
        persist()
        return updatedProfile
    }

    fun setCurrentServer(serverId: String) {
        currentServerId = serverId
        persist()
    }

    private var nativeStore: NativeStore? = null

    fun openNativeStore(): NativeStore {
        return nativeStore ?: identityStore.openNativeStore().also { nativeStore = it }
    }

    private var mediaCacheValue: dev.gather.android.media.MediaCache? = null
    private var mediaBitmapLoaderValue: dev.gather.android.media.MediaBitmapLoader? = null

    fun mediaCache(): dev.gather.android.media.MediaCache {
        return mediaCacheValue ?: dev.gather.android.media.MediaCache(context).also { mediaCacheValue = it }
    }

    fun mediaDownloader(): dev.gather.android.media.MediaDownloader {
        return dev.gather.android.media.MediaDownloader(mediaCache())
    }

    fun mediaBitmapLoader(): dev.gather.android.media.MediaBitmapLoader {
        return mediaBitmapLoaderValue ?: dev.gather.android.media.MediaBitmapLoader(mediaDownloader())
            .also { mediaBitmapLoaderValue = it }
    }

    fun mediaUploadStore(): dev.gather.android.media.MediaUploadStore {
        return dev.gather.android.media.MediaUploadStore(openNativeStore())
    }

    fun mediaUploadManager(): dev.gather.android.media.MediaUploadManager {
        return dev.gather.android.media.MediaUploadManager(
            context,
            mediaUploadStore(),
            mediaCache(),
        )
    }

    private var connectionCoordinatorValue: dev.gather.android.features.connection.ConnectionCoordinator? = null

    fun getConnectionCoordinator(): dev.gather.android.features.connection.ConnectionCoordinator {
        return connectionCoordinatorValue ?: dev.gather.android.features.connection.ConnectionCoordinator(this)
            .also { connectionCoordinatorValue = it }
    }

    fun resetConnectionCoordinator() {
        connectionCoordinatorValue?.reset()
        connectionCoordinatorValue = null
    }
}
