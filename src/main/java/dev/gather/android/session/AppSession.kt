/*
 * Central session object. It holds Compose-observable state for the identity, profile, joined
 * servers, pending joins and startup phase, and it issues registry and per-server RPC calls for
 * the UI. The server list and flags start from the PersistedContextStore snapshot, and mutators
 * write them back through persist(). start() picks a StartupState from the stored identity, the
 * backup flag and the cached profile, then refreshes the profile, pending joins and servers. The
 * native store, media cache, bitmap loader and connection coordinator are created lazily and torn
 * down by clearIdentityBoundState or close, and fixture mode answers many calls with canned data.
 */
package dev.gather.android.session

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.discussion.DiscussionCoordinator
import dev.gather.android.features.discussion.DiscussionCoordinatorHub
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaCache
import dev.gather.android.media.MediaClient
import dev.gather.android.media.MediaGateway
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.model.AdminLoginResultDto
import dev.gather.android.model.CheckInCodeDto
import dev.gather.android.model.CheckInDto
import dev.gather.android.model.CheckInPeerDto
import dev.gather.android.model.DiscussionMessageDto
import dev.gather.android.model.EmailChallengeDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.GroupInviteDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.PendingJoinDto
import dev.gather.android.model.PersistedContextV1
import dev.gather.android.model.ReviewMediaDto
import dev.gather.android.model.ReviewRecipientDto
import dev.gather.android.model.ServerConfigDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.model.ServerRecordDto
import dev.gather.android.model.activities
import dev.gather.android.model.activity
import dev.gather.android.model.checkIn
import dev.gather.android.model.checkInPeers
import dev.gather.android.model.checkIns
import dev.gather.android.model.discussionMessages
import dev.gather.android.model.emailChallenge
import dev.gather.android.model.enrollments
import dev.gather.android.model.joinApplication
import dev.gather.android.model.membership
import dev.gather.android.model.profile
import dev.gather.android.model.publicKeyHex
import dev.gather.android.model.toHex
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import dev.gather.android.platform.security.AndroidKeystoreSecureStore
import dev.gather.android.platform.security.IdentityStore
import dev.gather.android.platform.storage.AppPaths
import dev.gather.core.CheckInEngine
import dev.gather.core.CoreException
import dev.gather.core.DiscussionEngine
import dev.gather.core.Identity
import dev.gather.core.NativeStore
import dev.gather.core.mediaOpenRef
import dev.gather.core.mediaSealRef
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import okio.ByteString
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Turns the hex public key back into raw bytes by parsing each two-character pair as base 16. For
 * example "0aff" gives [10, -1], because toByte wraps 255 to -1.
 */
internal fun Identity.exportPublicKey(): ByteArray =
  publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Reads a JSON enum that may arrive as a name or as a number. A known name maps to its code, other
 * text is parsed as an int, and anything else becomes 0. For example "UPLOADER_KIND_USER" gives 1,
 * "2" gives 2, and "UNKNOWN" gives 0.
 */
internal fun enumInt(value: JsonElement?, names: Map<String, Int>): Int =
  when (val content = (value as? JsonPrimitive)?.content) {
    // Reached when the element is absent or is an object or array. A JSON null has the content
    // "null", which falls through to the else branch and also ends as 0.
    null -> 0
    else -> names[content] ?: content.toIntOrNull() ?: 0
  }

/**
 * Holds the app session. Among other things it recovers identities, registers and
 * updates profiles, refreshes server info, and lazily creates the media and
 * connection helpers.
 *
 * Issues the app's RPC calls against the server named by a ServerContextDto. In fixture mode most
 * calls return canned data before any identity or context is read.
 */
// Holds the session's observable state and drives the startup and identity flows.
@Suppress("TooManyFunctions")
class AppSession(
    context: Context,
    val environment: AppEnvironment,
) {
    /**
     * Kept as a property so the lazily built media helpers and resetLocal can use the context
     * after construction.
     */
    private val context = context
    private val secureStore = AndroidKeystoreSecureStore(context)
    val identityStore = IdentityStore(secureStore, context)
    /**
     * One OkHttp transport backs the registry client and every ServerClient built per call below.
     */
    private val transport = OkHttpRpcTransport()
    val registryClient = RegistryClient(
        RpcClient(environment.registryUrl, transport),
    )
    private val persistedStore = PersistedContextStore(context)
    val profileCache = ProfileCache(persistedStore)
    /**
     * This is the last snapshot loaded or saved. persist() copies the tracked fields into it with
     * copy(), so snapshot fields it does not track keep their loaded values across saves.
     */
    private var persisted = persistedStore.load()
    /**
     * Opened on the first openNativeStore() call and shared by the discussion and check-in engines
     * and by the upload store. It is closed and nulled by clearIdentityBoundState and close.
     */
    private var nativeStore: NativeStore? = null
    private var connectionCoordinatorValue: ConnectionCoordinator? = null
    private var mediaCacheValue: MediaCache? = null
    private var mediaBitmapLoaderValue: MediaBitmapLoader? = null
    /**
     * Hands out DiscussionCoordinator instances per thread. closeAll runs when the identity is
     * cleared or the session closes.
     */
    private val discussionCoordinatorHub = DiscussionCoordinatorHub()

    /**
     * Compose snapshot state read by the UI. The setters are private, so only session methods
     * change these values.
     */
    var identity by mutableStateOf<Identity?>(null)
        private set
    var profile by mutableStateOf<GlobalProfileDto?>(null)
        private set
    /**
     * servers, currentServerId, pendingJoins, identityBackedUp and registrationSkipped start from
     * the persisted snapshot, and these are exactly the fields persist() writes back.
     */
    var servers by mutableStateOf(persisted.servers)
        private set
    var currentServerId by mutableStateOf(persisted.currentServerId)
        private set
    /**
     * Not persisted. It is filled per server by refreshServerConfig and read by canCreateActivity,
     * and it starts empty on every launch.
     */
    var serverConfigs by mutableStateOf<Map<String, ServerConfigDto>>(emptyMap())
        private set
    var pendingJoins by mutableStateOf(persisted.pendingJoins)
        private set
    var startupState by mutableStateOf<StartupState>(StartupState.Bootstrapping)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var identityBackedUp by mutableStateOf(persisted.identityBackedUp)
        private set
    var registrationSkipped by mutableStateOf(persisted.registrationSkipped)
        private set

    /**
     * Null when nothing is selected or when the selected id is no longer in servers, for example
     * after leaveServer or clearIdentityBoundState.
     */
    val currentServer: ServerContextDto?
        get() = currentServerId?.let { id -> servers.firstOrNull { it.serverId == id } }
    /**
     * All three conditions must hold. A skipped registration stands in for a missing profile.
     */
    val isReadyForTabs: Boolean
        get() = identity != null &&
            (profile != null || registrationSkipped) &&
            startupState == StartupState.Tabs

    /**
     * Chooses the first screen. Startup runs the fixture short-circuit, the optional local reset,
     * the identity load, the cached profile lookup and the backup check in that order, then
     * chooses between profile setup and Tabs. Pending joins and servers are refreshed only when
     * the profile refresh leaves the state at Tabs.
     */
    suspend fun start() {
        startupState = StartupState.Bootstrapping
        lastError = null
        try {
            if (environment.fixture) {
                installFixture()
                return
            }
            // The reset runs before the load, so the identity load below reads an already emptied
            // store.
            if (environment.resetLocal) resetLocal()

            // The identity load goes to the IO dispatcher to keep the keystore and disk work off
            // the caller's thread.
            val loaded = withContext(Dispatchers.IO) { identityStore.loadIdentity() }
            identity = loaded
            if (loaded == null) {
                startupState = StartupState.NeedsIdentity
                return
            }

            val cached = profileCache.getByPublicKey(loaded.publicKeyHex())
            // The cache is keyed by this same hex string, so the takeIf only drops a stored entry
            // whose own key disagrees with its map key.
            profile = cached.takeIf { it?.publicKeyHex() == loaded.publicKeyHex() }
            // An identity not yet marked backed up stops startup here, before any network call.
            // The cached profile is still assigned.
            if (!identityBackedUp) {
                startupState = StartupState.NeedsBackup
                return
            }
            // This is a provisional state from local data only. refreshProfile below may replace
            // it with Tabs, NeedsProfile or Error.
            startupState = if (cached == null && !registrationSkipped) {
                StartupState.NeedsProfile
            } else {
                StartupState.Tabs
            }
            refreshProfile()
            // Skips the server refreshes when the profile lookup leaves the user in NeedsProfile
            // or Error.
            if (startupState != StartupState.Tabs) return
            refreshPendingJoins()
            refreshServers()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure becomes an Error state carrying the user-facing text. The literal
            // fallback only applies if lastError were null.
            lastError = userFacing(error)
            startupState = StartupState.Error(lastError ?: "启动失败")
        }
    }

    /**
     * Creates a fresh identity and resets both flags, so the user must go through backup and then
     * profile setup. The connection coordinator is reset and dropped first, so the next access
     * builds one for the new identity.
     */
    fun createIdentity(): Identity {
        connectionCoordinatorValue?.reset()
        connectionCoordinatorValue = null
        val created = identityStore.create()
        identity = created
        profile = null
        registrationSkipped = false
        identityBackedUp = false
        // The state stays NeedsIdentity until markIdentityBackedUp moves it on.
        startupState = StartupState.NeedsIdentity
        persist()
        return created
    }

    /**
     * Moves past the backup step. It goes to NeedsProfile when there is no profile and
     * registration was not skipped, and to Tabs otherwise.
     */
    fun markIdentityBackedUp() {
        identityBackedUp = true
        startupState = if (profile == null && !registrationSkipped) {
            StartupState.NeedsProfile
        } else {
            StartupState.Tabs
        }
        persist()
    }

    /**
     * Deletes the stored identity and returns to NeedsIdentity. Servers, the profile and caches in
     * memory are left as they are.
     */
    fun discardUnbackedIdentity() {
        identityStore.deleteIdentity()
        identity = null
        identityBackedUp = false
        startupState = StartupState.NeedsIdentity
        lastError = null
        persist()
    }

    fun skipRegistration() {
        registrationSkipped = true
        startupState = StartupState.Tabs
        persist()
    }

    /**
     * Only changes the screen state. Nothing is persisted, so a restart recomputes the state in
     * start().
     */
    fun requestProfileSetup() {
        startupState = StartupState.NeedsProfile
    }

    /**
     * Restores an identity from a mnemonic. If the restored key differs from the previous one, all
     * identity-bound state is wiped but the new identity is kept. The restored identity counts as
     * backed up. refreshProfile then sets the state, and the when below settles the states it can
     * leave behind.
     */
    suspend fun restoreIdentity(mnemonic: String): Identity {
        val previous = identity
        val restored = identityStore.restore(mnemonic)
        identity = restored
        // A null previous identity also counts as different, so a first restore clears the server
        // list and caches too.
        if (previous?.publicKeyHex() != restored.publicKeyHex()) {
            clearIdentityBoundState(keepIdentity = true)
        }
        // After a key change the cache was just cleared, so this lookup only finds a profile when
        // the same identity is restored again.
        val cached = profileCache.getByPublicKey(restored.publicKeyHex())
        profile = cached.takeIf { it?.publicKeyHex() == restored.publicKeyHex() }
        // The skip flag is reset, so without a profile the user is sent to profile setup instead
        // of straight to Tabs.
        registrationSkipped = false
        identityBackedUp = true
        persist()
        refreshProfile()
        // An Error state, from this refresh or an earlier one, becomes NeedsProfile when there is
        // no profile and Tabs when there is one. Tabs and NeedsProfile are kept. Any other state,
        // such as NeedsIdentity or NeedsBackup, is resolved by whether a profile exists.
        when (startupState) {
            is StartupState.Error -> if (profile == null) {
                lastError = null
                startupState = StartupState.NeedsProfile
            } else {
                startupState = StartupState.Tabs
            }
            StartupState.Tabs,
            StartupState.NeedsProfile,
            -> Unit
            else -> startupState = if (profile != null) StartupState.Tabs else StartupState.NeedsProfile
        }
        return restored
    }

    /**
     * Fetches this identity's profile from the registry, keyed by the base64 of the raw public
     * key. On success it adopts the profile and moves to Tabs. On not-found it forgets the cached
     * profile and goes to NeedsProfile, or to Tabs if registration was skipped. Other failures set
     * lastError and switch to Error only when no profile is available. Every path except
     * cancellation ends in persist().
     */
    suspend fun refreshProfile() {
        // Without an identity it returns at once, without changing state or persisting.
        val ident = identity ?: return
        val pubHex = ident.publicKeyHex()
        try {
            val resp = registryClient.call(
                "GetProfile",
                buildJsonObject { put("publicKey", JsonPrimitive(ident.exportPublicKey().toByteString().base64())) },
            )
            // A response without a profile is thrown as an RpcError and handled by the RpcError
            // catch below, like any other registry error.
            val item = resp.profile() ?: throw RpcError("GetProfile", -1, "资料响应格式不正确")
            applyProfile(item)
            startupState = StartupState.Tabs
            lastError = null
        } catch (error: CancellationException) {
            // Cancellation must propagate to the caller.
            throw error
        } catch (error: RpcError) {
            if (error.isNotFound) {
                // Not-found means the registry has no profile for this key, so the stale cached
                // copy is removed as well.
                profileCache.removeByPublicKey(pubHex)
                profile = null
                startupState = if (registrationSkipped) StartupState.Tabs else StartupState.NeedsProfile
                lastError = null
            } else {
                lastError = error.userMessage
                // When a cached profile is already showing, a failed refresh keeps the current
                // state and only records lastError.
                if (profile == null) {
                    startupState = StartupState.Error(error.userMessage)
                }
            }
        } catch (error: Exception) {
            lastError = userFacing(error)
            if (profile == null) {
                startupState = StartupState.Error(lastError ?: "资料加载失败")
            }
        }
        persist()
    }

    /**
     * Parses an invite link and resolves the server endpoint from the link or through the
     * registry. It then performs a Handshake and fetches ServerInfo. The Handshake reply is
     * ignored; only an error from it matters, because that aborts before ServerInfo.
     */
    suspend fun previewInvite(text: String): Pair<InviteLinkDto, ServerInfoDto> {
        // Text without the needed server and invite parts is reported as an RpcError with code
        // 400.
        val link = InviteLinkDto.parse(text) ?: throw RpcError("InviteLink", 400, "链接缺少 server / invite")
        if (environment.fixture) {
            return link to FixtureData.serverInfo
        }
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        val client = ServerClient(endpoint, transport)
        client.call(
            "Handshake",
            buildJsonObject {
                put("clientVersion", JsonPrimitive("0.1.0"))
                put("protocolVersion", JsonPrimitive(1))
            },
        )
        return link to serverInfo(client, link.serverId)
    }

    /**
     * Runs the same handshake-then-info sequence as previewInvite for a known server id. It
     * returns the endpoint actually used, which may have come from the registry.
     */
    suspend fun previewServer(serverId: String, endpoint: String): Pair<ServerInfoDto, String> {
        if (environment.fixture) {
            return FixtureData.serverInfo to endpoint
        }
        val resolved = resolveEndpoint(serverId, endpoint)
        val client = ServerClient(resolved, transport)
        client.call(
            "Handshake",
            buildJsonObject {
                put("clientVersion", JsonPrimitive("0.1.0"))
                put("protocolVersion", JsonPrimitive(1))
            },
        )
        return serverInfo(client, serverId) to resolved
    }

    /**
     * Approves an admin device login challenge in a call carrying this identity, then maps the
     * reply by hand. Missing or malformed fields become 0, empty strings or an empty key instead
     * of errors.
     */
    suspend fun confirmAdminLogin(payload: AdminLoginDto): AdminLoginResultDto {
        val ident = identity ?: throw RpcError("ConfirmAdminLogin", 401, "尚未创建身份")
        // A blank endpoint in the payload is looked up through the registry by server id.
        val endpoint = payload.endpoint.ifBlank { resolveEndpoint(payload.serverId, "") }
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "ConfirmAdminLogin",
            buildJsonObject {
                put("serverId", JsonPrimitive(payload.serverId))
                put("challengeId", JsonPrimitive(payload.challengeId))
                put("devicePublicKey", JsonPrimitive(payload.devicePublicKey))
                put("label", JsonPrimitive(payload.label))
                put("origin", JsonPrimitive(payload.origin))
            },
            ident,
        )
        // The device object is optional. Without it, deviceId, publicKey and label all take their
        // empty defaults.
        val device = result["device"] as? JsonObject
        return AdminLoginResultDto(
            (result["actorRole"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            (device?.get("deviceId") as? JsonPrimitive)?.content ?: "",
            (device?.get("publicKey") as? JsonPrimitive)?.content
                ?.decodeBase64()
                ?.toByteArray()
                ?: ByteArray(0),
            (device?.get("label") as? JsonPrimitive)?.content ?: "",
        )
    }

    // ── ListReviewMedia ──

    suspend fun listReviewMedia(activityId: String, context: ServerContextDto): List<ReviewMediaDto> {
        // Fixture mode lists nothing from the network; the review-gallery items are the fixture's.
        if (environment.fixture) return emptyList()
        // No identity gives an empty list instead of an error. So do a missing items array and
        // malformed entries.
        val identity: Identity = identity ?: return emptyList()
        val server = ServerClient(context.endpoint, transport)

        val response = server.call("ListReviewMedia", buildJsonObject {
            put("activityId", activityId)
        }, identity)

        val items = (response["items"] as? JsonArray) ?: return emptyList()
        // Each item holds a media object, with the item's wrappedRef beside it rather than inside
        // it.
        return items.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val media = obj["media"] as? JsonObject ?: return@mapNotNull null
            // Entries without a media id are skipped
            val mediaId = (media["mediaId"] as? JsonPrimitive)?.content ?: ""
            if (mediaId.isEmpty()) return@mapNotNull null
            // Numeric fields accept quoted or bare numbers, because JsonPrimitive.content returns
            // the text either way. Base64 fields that are missing or fail to decode become empty
            // arrays.
            ReviewMediaDto(
                mediaId = mediaId,
                activityId = (media["activityId"] as? JsonPrimitive)?.content ?: "",
                kind = (media["kind"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                mime = (media["mime"] as? JsonPrimitive)?.content ?: "",
                sizeBytes = (media["sizeBytes"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                ownerPublicKey = (media["ownerPublicKey"] as? JsonPrimitive)?.content
                    ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0),
                createdAt = (media["createdAt"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                source = enumInt(media["source"], mapOf(
                    "MEDIA_SOURCE_DISCUSSION" to 1,
                    "MEDIA_SOURCE_FORMAL_GROUP" to 2,
                    "MEDIA_SOURCE_REVIEW_UPLOAD" to 3,
                )),
                uploaderKind = enumInt(media["uploaderKind"], mapOf(
                    "UPLOADER_KIND_USER" to 1,
                    "UPLOADER_KIND_ADMIN_DEVICE" to 2,
                )),
                uploaderId = (media["uploaderId"] as? JsonPrimitive)?.content ?: "",
                uploaderLabel = (media["uploaderLabel"] as? JsonPrimitive)?.content ?: "",
                wrappedRef = (obj["wrappedRef"] as? JsonPrimitive)?.content
                    ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0),
            )
        }
    }

    // ── ReviewRecipients ──

    suspend fun reviewRecipients(activityId: String, context: ServerContextDto): List<ReviewRecipientDto> {
        // Lists the recipients for review refs of an activity. Entries without a recipient id or
        // without a decodable public key are dropped, because publishFormalGroupMedia seals each
        // ref to that key. There is no fixture branch, so fixture mode still makes the call.
        val identity: Identity = identity ?: return emptyList()
        val server = ServerClient(context.endpoint, transport)

        val response = server.call("ListReviewRecipients", buildJsonObject {
            put("activityId", activityId)
        }, identity)

        val recipients = (response["recipients"] as? JsonArray) ?: return emptyList()
        return recipients.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val publicKey = (obj["publicKey"] as? JsonPrimitive)?.content
                ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0)
            val recipientId = (obj["recipientId"] as? JsonPrimitive)?.content ?: ""
            if (recipientId.isEmpty() || publicKey.isEmpty()) return@mapNotNull null
            ReviewRecipientDto(
                recipientId = recipientId,
                kind = (obj["kind"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                publicKey = publicKey,
            )
        }
    }

    // ── PublishReviewMedia ──

    suspend fun publishReviewMedia(
        activityId: String,
        mediaId: String,
        source: Int,
        recipients: List<Pair<ReviewRecipientDto, ByteArray>>,
        context: ServerContextDto,
    ) {
        // Does nothing when there is no identity. Each recipient is sent together with its own
        // sealed copy of the ref, all base64-encoded.
        val identity: Identity = identity ?: return
        val recipientJsons = recipients.map { (recipient, wrappedRef) ->
            buildJsonObject {
                put("recipientId", recipient.recipientId)
                put("kind", recipient.kind)
                put("recipientPublicKey", recipient.publicKey.toByteString().base64())
                put("wrappedRef", wrappedRef.toByteString().base64())
            }
        }
        val server = ServerClient(context.endpoint, transport)
        server.call("PublishReviewMedia", buildJsonObject {
            put("activityId", activityId)
            put("mediaId", mediaId)
            // Only source 2 is sent as the formal-group enum. Every other value, including 1, is
            // published as a review upload.
            put("source", if (source == 2) "MEDIA_SOURCE_FORMAL_GROUP" else "MEDIA_SOURCE_REVIEW_UPLOAD")
            put("recipients", JsonArray(recipientJsons))
        }, identity)
    }

    /**
     * Seals the media ref JSON separately to each recipient's public key with that recipient's
     * kind, then publishes the results as formal-group media. With no recipients nothing is
     * published. A sealing failure throws CoreException before the publish call.
     */
    @Throws(CoreException::class)
    suspend fun publishFormalGroupMedia(
        activityId: String,
        mediaId: String,
        mediaRef: String,
        context: ServerContextDto,
    ) {
        val recipients = reviewRecipients(activityId, context)
        if (recipients.isEmpty()) return
        val wraps = recipients.map { recipient ->
            recipient to sealReviewRef(mediaRef, recipient.publicKey, recipient.kind)
        }
        publishReviewMedia(activityId, mediaId, source = 2, recipients = wraps, context = context)
    }

    // ── mediaSealRef / mediaOpenRef wrappers ──

    @Throws(CoreException::class)
    fun sealReviewRef(refJson: String, recipientPublicKey: ByteArray, kind: Int): ByteArray {
        return mediaSealRef(refJson, recipientPublicKey, kind)
    }

    /**
     * Opens a sealed ref with this identity's exported secret. It throws IllegalStateException
     * when there is no identity and CoreException when the native open fails.
     */
    @Throws(CoreException::class)
    fun openReviewRef(sealed: ByteArray): String {
        val identity = identity ?: throw IllegalStateException("尚未创建身份")
        return mediaOpenRef(sealed, identity.exportSecret(), 1)
    }

    // Hands a device the wrapped review refs it may open. Returns the count the
    // server reports as granted, or 0 without an identity or keys.
    suspend fun grantAdminMediaKeys(
        serverId: String,
        deviceId: String,
        keys: List<Triple<String, String, ByteArray>>,
    ): Int {
        val identity = this.identity ?: return 0
        if (keys.isEmpty()) return 0
        // There is no endpoint hint here, so the endpoint always comes from a registry lookup.
        val client = ServerClient(resolveEndpoint(serverId, ""), transport)
        val result = client.call("GrantAdminMediaKeys", buildJsonObject {
            put("serverId", serverId)
            put("deviceId", deviceId)
            put("keys", JsonArray(keys.map { (activityId, mediaId, wrappedRef) ->
                buildJsonObject {
                    put("activityId", activityId)
                    put("mediaId", mediaId)
                    // Encoded as standard base64, like the other byte fields this class sends.
                    put("wrappedRef", ByteString.of(*wrappedRef).base64())
                }
            }))
        }, identity)
        // A missing or non-numeric granted value returns 0, the same as nothing granted.
        return (result["granted"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
    }

    // Re-seals every review ref this session can open to [devicePublicKey] and
    // grants them to that device. Any failure yields 0.
    suspend fun backfillAdminMediaKeys(
        serverId: String,
        deviceId: String,
        devicePublicKey: ByteArray,
        endpointHint: String = "",
    ): Int {
        if (devicePublicKey.isEmpty()) return 0
        // Any exception while resolving, listing or granting ends the whole backfill with 0. Since
        // the grant is a single call at the end, no partial grant is made.
        return runCatching {
            val endpoint = resolveEndpoint(serverId, endpointHint)
            // Only serverId and endpoint matter here. The activities listed through it come back
            // with an empty groupName.
            val context = ServerContextDto(serverId, endpoint, "", "", "", "", 0L, null)
            val keys = mutableListOf<Triple<String, String, ByteArray>>()
            val activities = listActivities(context).filter { it.stateNumber == 5 || it.stateNumber == 6 }
            for (activity in activities) {
                for (media in listReviewMedia(activity.activityId, context)) {
                    // Items without a wrapped ref have nothing to open or re-seal.
                    if (media.wrappedRef.isEmpty()) continue
                    // Refs that can't be opened or re-sealed are skipped.
                    val ref = runCatching { openReviewRef(media.wrappedRef) }.getOrNull() ?: continue
                    val resealed = runCatching { sealReviewRef(ref, devicePublicKey, 2) }.getOrNull() ?: continue
                    keys.add(Triple(activity.activityId, media.mediaId, resealed))
                }
            }
            grantAdminMediaKeys(serverId, deviceId, keys)
        }.getOrDefault(0)
    }

    /**
     * Resolves the link's endpoint from the link or the registry, then delegates.
     */
    @Throws(RpcError::class)
    suspend fun joinStatus(link: InviteLinkDto): Pair<MembershipDto?, JoinApplicationDto?> {
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        return joinStatus(link.serverId, endpoint)
    }

    // Membership and join application for `serverId`; either is null when the
    // server reports it as not found.
    @Throws(RpcError::class)
    suspend fun joinStatus(serverId: String, endpoint: String): Pair<MembershipDto?, JoinApplicationDto?> {
        // Membership and application are fetched in that order. An error other than not-found from
        // either call propagates and discards the other result.
        val identity = this.identity
            ?: throw RpcError("GetMembership", 401, "尚未创建身份")
        val client = ServerClient(endpoint, transport)
        val membershipDto = try {
            client.call("GetMembership", buildJsonObject {
                put("serverId", serverId)
            }, identity).membership()
        } catch (e: RpcError) {
            if (!e.isNotFound) throw e
            null
        }
        val applicationDto = try {
            client.call("GetJoinApplication", buildJsonObject {
                put("serverId", serverId)
            }, identity).joinApplication()
        } catch (e: RpcError) {
            if (!e.isNotFound) throw e
            null
        }
        return membershipDto to applicationDto
    }

    /**
     * Resolves the endpoint from the link, falling back to the registry, and passes the link's
     * invite id along.
     */
    suspend fun applyToJoin(link: InviteLinkDto, message: String): Pair<MembershipDto?, JoinApplicationDto?> {
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        return applyToJoin(link.serverId, endpoint, link.inviteId, message)
    }

    suspend fun applyToJoin(
        serverId: String,
        endpoint: String,
        inviteId: String,
        message: String,
    ): Pair<MembershipDto?, JoinApplicationDto?> {
        val identity = identity ?: throw RpcError("ApplyToJoin", 401, "尚未创建身份")
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "ApplyToJoin",
            buildJsonObject {
                put("serverId", serverId)
                // A blank invite id is left out of the body instead of being sent as an empty
                // string.
                if (inviteId.isNotBlank()) {
                    put("inviteId", inviteId)
                }
                put("message", message)
            },
            identity,
        )
        // Either half is null when the response lacks that object.
        return result.membership() to result.joinApplication()
    }

    /**
     * Join flow: preview the invite (handshake and server info), call JoinServer, then store the
     * resulting context as the current server and persist. A failure at any step throws before
     * local state changes.
     */
    suspend fun joinServer(text: String): ServerContextDto {
        val identity = identity ?: throw RpcError("JoinServer", 401, "尚未创建身份")
        val (invite, information) = previewInvite(text)
        val endpoint = resolveEndpoint(invite.serverId, invite.endpoint)
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "JoinServer",
            buildJsonObject {
                put("serverId", invite.serverId)
                put("inviteId", invite.inviteId)
            },
            identity,
        )
        val membership = result.membership()
        // Missing membership fields default to an active member, and a blank server name falls
        // back to the server id.
        val context = ServerContextDto(
            serverId = invite.serverId,
            endpoint = endpoint,
            name = information.name.ifBlank { invite.serverId },
            description = information.description,
            role = membership?.role.orEmpty().ifBlank { "MEMBERSHIP_ROLE_MEMBER" },
            state = membership?.state.orEmpty().ifBlank { "MEMBERSHIP_STATE_ACTIVE" },
            joinedAt = System.currentTimeMillis() / 1000,
            invitePolicy = information.invitePolicy,
        )
        // Replaces any existing entry for this server and moves it to the end of the list.
        upsertServer(context)
        currentServerId = context.serverId
        persist()
        return context
    }

    /**
     * Fixture mode returns canned results even for a blank query. Otherwise the query is trimmed,
     * a blank query makes no call, and the request asks for at most 20 records. Records that fail
     * to decode are dropped one by one.
     */
    suspend fun searchServers(query: String): List<ServerRecordDto> {
        if (environment.fixture) return FixtureData.searchResults()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return emptyList()
        val result = registryClient.call(
            "SearchServers",
            buildJsonObject {
                put("query", trimmed)
                put("limit", 20)
            },
        )
        val records = result["records"] as? JsonArray ?: return emptyList()
        return records.mapNotNull { element ->
            runCatching { JsonProtocol.json.decodeFromJsonElement<ServerRecordDto>(element) }.getOrNull()
        }
    }

    suspend fun createInvite(context: ServerContextDto): String = createInviteDetails(context).url

    suspend fun createInviteDetails(context: ServerContextDto): CreatedInvite = inviteDetails(context, false)

    suspend fun rotateInviteDetails(context: ServerContextDto): CreatedInvite = inviteDetails(context, true)

    /**
     * Shared path for create and rotate. RotateInvite sends only the server id, while CreateInvite
     * also asks for a link-type invite. The reply object is decoded directly as the invite, and
     * its URL is built from the resolved endpoint.
     */
    private suspend fun inviteDetails(context: ServerContextDto, rotate: Boolean): CreatedInvite {
        if (environment.fixture) {
            // The "forbidden" fixture state produces a 403 RpcError instead of an invite.
            if (environment.fixtureState == "forbidden") {
                throw RpcError("CreateInvite", 403, "当前角色不能生成邀请码")
            }
            val invite = GroupInviteDto(
                if (rotate) "fixture-invite-2" else "fixture-invite",
                context.serverId,
                0L,
                0,
                0,
            )
            return CreatedInvite(invite, invite.url(context.endpoint))
        }
        val identity = identity ?: throw RpcError("CreateInvite", 401, "尚未创建身份")
        val endpoint = resolveEndpoint(context.serverId, context.endpoint)
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            if (rotate) "RotateInvite" else "CreateInvite",
            buildJsonObject {
                put("serverId", context.serverId)
                if (!rotate) {
                    put("type", "INVITE_TYPE_LINK")
                }
            },
            identity,
        )
        // A reply that does not decode as an invite raises an RpcError with code -1.
        val invite = runCatching { JsonProtocol.json.decodeFromJsonElement<GroupInviteDto>(result) }.getOrNull()
            ?: throw RpcError("CreateInvite", -1, "邀请响应格式不正确")
        // Fall back to the requested server when the response leaves the id blank.
        val normalized = invite.copy(serverId = invite.serverId.ifBlank { context.serverId })
        return CreatedInvite(normalized, normalized.url(endpoint))
    }

    /**
     * Calls LeaveServer and, once it succeeds, removes the server, its cached config and the
     * current selection if it pointed there. A failing call throws before any local change.
     * Without an identity nothing happens.
     */
    suspend fun leaveServer(context: ServerContextDto) {
        val identity = identity ?: return
        ServerClient(context.endpoint, transport).call(
            "LeaveServer",
            buildJsonObject { put("serverId", context.serverId) },
            identity,
        )
        servers = servers.filterNot { it.serverId == context.serverId }
        serverConfigs = serverConfigs - context.serverId
        if (currentServerId == context.serverId) currentServerId = null
        persist()
    }

    /**
     * Unlike the private overload, this one resolves the endpoint from the context or the registry
     * and answers from fixture data in fixture mode.
     */
    suspend fun serverInfo(context: ServerContextDto): ServerInfoDto {
        if (environment.fixture) return FixtureData.serverInfo
        return serverInfo(
            ServerClient(resolveEndpoint(context.serverId, context.endpoint), transport),
            context.serverId,
        )
    }

    // Without a known config for the server, creating activities is allowed.
    fun canCreateActivity(context: ServerContextDto): Boolean =
        context.isOwner || context.role == "MEMBERSHIP_ROLE_ORGANIZER" ||
            (serverConfigs[context.serverId]?.anyoneCanOrganize ?: true)

    /**
     * Caches the server's config in serverConfigs on success. Every failure path removes the entry
     * instead: no identity, an undecodable reply, or any exception. With no entry,
     * canCreateActivity falls back to allowing creation.
     */
    suspend fun refreshServerConfig(context: ServerContextDto): ServerConfigDto? {
        if (environment.fixture) {
            val fixtureConfig = ServerConfigDto(anyoneCanOrganize = true)
            serverConfigs = serverConfigs + (context.serverId to fixtureConfig)
            return fixtureConfig
        }
        return try {
            // The return inside run exits refreshServerConfig entirely, after dropping the config.
            val identity = this.identity ?: run {
                serverConfigs = serverConfigs - context.serverId
                return null
            }
            val client = ServerClient(
                resolveEndpoint(context.serverId, context.endpoint),
                transport,
            )
            val value = client.call(
                "GetServerConfig",
                buildJsonObject { put("serverId", context.serverId) },
                identity,
            )
            val config = runCatching {
                JsonProtocol.json.decodeFromJsonElement(ServerConfigDto.serializer(), value)
            }.getOrNull()
            if (config == null) {
                serverConfigs = serverConfigs - context.serverId
                null
            } else {
                serverConfigs = serverConfigs + (context.serverId to config)
                config
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            serverConfigs = serverConfigs - context.serverId
            null
        }
    }

    suspend fun listActivities(context: ServerContextDto): List<ActivityDto> {
        if (environment.fixture) return FixtureData.activities
        // No identity gives an empty list instead of an error.
        val identity = identity ?: return emptyList()
        // Each returned activity is stamped with the context's name as groupName.
        return ServerClient(context.endpoint, transport).call(
            "ListActivities",
            buildJsonObject {
                put("serverId", context.serverId)
                put("state", 0)
            },
            identity,
        ).activities().map { it.copy(groupName = context.name) }
    }

    /**
     * In fixture mode the canned list is searched by id, and a missing id is a 404. Otherwise a
     * reply without an activity is an RpcError with code -1. In both cases the context's name
     * becomes the activity's groupName.
     */
    suspend fun getActivity(activityId: String, context: ServerContextDto): ActivityDto {
        if (environment.fixture) {
            return FixtureData.activities.firstOrNull { it.activityId == activityId }
                ?: throw RpcError("GetActivity", 404, "活动不存在")
        }
        val identity = identity ?: throw RpcError("GetActivity", 401, "尚未创建身份")
        return ServerClient(context.endpoint, transport).call(
            "GetActivity",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ).activity()?.copy(groupName = context.name)
            ?: throw RpcError("GetActivity", -1, "活动响应格式不正确")
    }

    /**
     * Fixture mode returns canned enrollments; without an identity the result is empty.
     */
    suspend fun enrollments(activityId: String, context: ServerContextDto): List<EnrollmentDto> {
        if (environment.fixture) return FixtureData.enrollments
        val identity = identity ?: return emptyList()
        return ServerClient(context.endpoint, transport).call(
            "ListEnrollments",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ).enrollments()
    }

    /**
     * Returns null without an identity or when the reply does not decode as an enrollment. Outside
     * fixture mode a context is required, because context!! throws NullPointerException on null.
     */
    suspend fun enroll(activityId: String, context: ServerContextDto?): EnrollmentDto? {
        if (environment.fixture) {
            return EnrollmentDto(activityId, status = "ENROLLMENT_STATUS_ENROLLED")
        }
        val identity = this.identity ?: return null
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "Enroll",
            buildJsonObject { put("activityId", activityId) },
            identity,
        )
        return runCatching {
            JsonProtocol.json.decodeFromJsonElement(EnrollmentDto.serializer(), result)
        }.getOrNull()
    }

    /**
     * Returns the enrollment list from the reply. The list is empty in fixture mode or without an
     * identity.
     */
    suspend fun cancelEnrollment(activityId: String, context: ServerContextDto?): List<EnrollmentDto> {
        if (environment.fixture) return emptyList()
        val identity = this.identity ?: return emptyList()
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "CancelEnrollment",
            buildJsonObject { put("activityId", activityId) },
            identity,
        )
        return result.enrollments()
    }

    /**
     * Always creates the activity in the published state. startsAt is sent as a decimal string and
     * capacity as a number.
     */
    suspend fun createActivity(
        context: ServerContextDto?,
        title: String,
        startsAt: Long,
        capacity: Int,
        details: String,
    ): ActivityDto {
        // Fixture mode returns the first canned activity whatever the input.
        if (environment.fixture) return FixtureData.activities.first()
        val identity = this.identity
            ?: throw RpcError("CreateActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "CreateActivity",
            buildJsonObject {
                put("serverId", context.serverId)
                put("state", "ACTIVITY_STATE_PUBLISHED")
                put("title", title)
                put("startsAt", startsAt.toString())
                put("capacity", capacity)
                put("details", details)
            },
            identity,
        )
        val activity = result.activity()
            ?: throw RpcError("CreateActivity", -1, "活动响应格式不正确")
        return activity.copy(groupName = context.name)
    }

    suspend fun updateActivity(
        context: ServerContextDto?,
        activity: ActivityDto,
        title: String,
        startsAt: Long,
        capacity: Int,
        details: String,
    ): ActivityDto {
        // Fixture mode only applies the edits to a local copy and makes no call.
        if (environment.fixture) {
            return activity.copy(
                title = title,
                startsAt = startsAt,
                capacity = capacity,
                details = details,
            )
        }
        val identity = this.identity
            ?: throw RpcError("UpdateActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "UpdateActivity",
            buildJsonObject {
                put("activityId", activity.activityId)
                // The activity's existing state is sent back along with the edited fields.
                put("state", activity.state)
                put("title", title)
                put("startsAt", startsAt.toString())
                put("capacity", capacity)
                put("details", details)
            },
            identity,
        )
        return result.activity()?.copy(groupName = context.name)
            ?: throw RpcError("UpdateActivity", -1, "活动响应格式不正确")
    }

    /**
     * Sends only the id and the new state through UpdateActivity and ignores the reply. Without an
     * identity it does nothing.
     */
    suspend fun updateActivityState(context: ServerContextDto?, activity: ActivityDto, state: String) {
        val identity = this.identity ?: return
        val client = ServerClient(context!!.endpoint, transport)
        client.call(
            "UpdateActivity",
            buildJsonObject {
                put("activityId", activity.activityId)
                put("state", state)
            },
            identity,
        )
    }

    /**
     * Activity discussion threads are named "t:" plus the activity id, so activity "a1" uses
     * thread "t:a1".
     */
    suspend fun listDiscussion(
        context: ServerContextDto?,
        activityId: String,
        since: Long = 0,
    ): List<DiscussionMessageDto> =
        listDiscussionThread(context, threadId = "t:$activityId", since = since)

    suspend fun listDiscussionThread(
        context: ServerContextDto?,
        threadId: String,
        since: Long = 0,
    ): List<DiscussionMessageDto> {
        if (environment.fixture) return emptyList()
        val identity = this.identity ?: return emptyList()
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "ListDiscussion",
            buildJsonObject {
                put("threadId", threadId)
                // since is sent as the decimal text of the number.
                put("since", since.toString())
            },
            identity,
        )
        return result.discussionMessages()
    }

    /**
     * The default sentAt is computed per call, in Unix seconds.
     */
    suspend fun appendDiscussion(
        context: ServerContextDto?,
        activityId: String,
        frame: ByteArray,
        sentAt: Long = System.currentTimeMillis() / 1000,
    ) {
        appendDiscussionThread(context, threadId = "t:$activityId", frame = frame, sentAt = sentAt)
    }

    suspend fun appendDiscussionThread(
        context: ServerContextDto?,
        threadId: String,
        frame: ByteArray,
        sentAt: Long = System.currentTimeMillis() / 1000,
    ) {
        // The frame bytes are sent base64-encoded under mlsCiphertext, together with the sender's
        // raw public key and the send time as text.
        if (environment.fixture) return
        val identity = this.identity ?: return
        val client = ServerClient(context!!.endpoint, transport)
        client.call(
            "AppendDiscussion",
            buildJsonObject {
                put("threadId", threadId)
                put("mlsCiphertext", frame.toByteString().base64())
                put("senderPublicKey", identity.exportPublicKey().toByteString().base64())
                put("sentAt", sentAt.toString())
            },
            identity,
        )
    }

    /**
     * Reads the "activity" object from the reply and then calls activity() on it. If either step
     * comes back empty, the same -1 RpcError is raised. The context's name becomes groupName.
     */
    suspend fun confirmActivity(activityId: String, context: ServerContextDto?): ActivityDto {
        val identity = this.identity
            ?: throw RpcError("ConfirmActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "ConfirmActivity",
            buildJsonObject { put("activityId", activityId) },
            identity,
        )
        val activityObject = result["activity"] as? JsonObject
            ?: throw RpcError("ConfirmActivity", -1, "活动响应格式不正确")
        return activityObject.activity()?.copy(groupName = context.name)
            ?: throw RpcError("ConfirmActivity", -1, "活动响应格式不正确")
    }

    /** Open the native discussion engine for a thread. */
    fun openDiscussionEngine(serverId: String, threadId: String, isOrganizer: Boolean): DiscussionEngine {
        // error() throws IllegalStateException when there is no identity. The engine shares the
        // session's single native store.
        val identity = this.identity ?: error("尚未创建身份")
        return DiscussionEngine.open(identity, serverId, threadId, openNativeStore(), isOrganizer)
    }

    /** Open the native check-in engine for an activity. */
    fun openCheckInEngine(activityId: String, isOrganizer: Boolean): CheckInEngine {
        // The check-in engine uses the same cached native store as the discussion engines.
        val identity = this.identity ?: error("尚未创建身份")
        return CheckInEngine.open(identity, openNativeStore(), activityId, isOrganizer)
    }

    /**
     * Each code is sent as its bucket number in text form plus its token hash in base64. Fixture
     * mode skips the call.
     */
    suspend fun publishCheckInCodes(activityId: String, codes: List<CheckInCodeDto>, context: ServerContextDto) {
        if (environment.fixture) return
        val identity = identity ?: throw RpcError("PublishCheckInCodes", 401, "尚未创建身份")
        val serverClient = ServerClient(context.endpoint, transport)
        serverClient.call("PublishCheckInCodes", buildJsonObject {
            put("activityId", activityId)
            put(
                "codes",
                JsonArray(
                    codes.map { code ->
                        buildJsonObject {
                            put("bucket", code.bucket.toString())
                            put("tokenHash", code.tokenHash.toByteString().base64())
                        }
                    }
                )
            )
        }, identity)
    }

    /**
     * The caller builds the whole request body. Fixture mode returns null.
     */
    suspend fun createCheckIn(request: JsonObject, context: ServerContextDto): CheckInDto? {
        if (environment.fixture) return null
        val identity = identity ?: throw RpcError("CreateCheckIn", 401, "尚未创建身份")
        val serverClient = ServerClient(context.endpoint, transport)
        return serverClient.call("CreateCheckIn", request, identity).checkIn()
    }

    suspend fun listCheckIns(activityId: String, context: ServerContextDto): List<CheckInDto> {
        if (environment.fixture) return emptyList()
        val identity = identity ?: return emptyList()
        val serverClient = ServerClient(context.endpoint, transport)
        val response = serverClient.call("ListCheckIns", buildJsonObject {
            put("activityId", activityId)
        }, identity)
        return response.checkIns()
    }

    suspend fun listCheckInPeers(
        activityId: String,
        tokenHash: ByteArray,
        context: ServerContextDto
    ): List<CheckInPeerDto> {
        if (environment.fixture) return emptyList()
        val identity = identity ?: return emptyList()
        val serverClient = ServerClient(context.endpoint, transport)
        val response = serverClient.call("ListCheckInPeers", buildJsonObject {
            put("activityId", activityId)
            // The token hash is sent in base64, matching how publishCheckInCodes encodes it.
            put("tokenHash", tokenHash.toByteString().base64())
        }, identity)
        return response.checkInPeers()
    }

    /**
     * Finds which joined server hosts an activity. It tries the current server first, then the
     * others in stored order, and each server id is tried once.
     */
    suspend fun resolveActivity(activityId: String): Pair<ServerContextDto, ActivityDto> {
        // A blank id is rejected as not found without any network call.
        if (activityId.isBlank()) throw RpcError("GetActivity", 404, "活动不存在")
        val candidates = buildList {
            currentServer?.let { add(it) }
            servers.forEach { server ->
                if (server.serverId != currentServer?.serverId) add(server)
            }
        }.distinctBy { it.serverId }
        var lastError: Throwable? = null
        // Every candidate server is tried in turn; the last failure decides the error thrown.
        for (context in candidates) {
            try {
                return context to getActivity(activityId, context)
            } catch (error: Throwable) {
                lastError = error
            }
        }
        // An RpcError from the last server tried is rethrown as is. No servers at all gives a 404.
        // Any other last failure is wrapped as a -1 RpcError that keeps the cause.
        throw when (val failure = lastError) {
            is RpcError -> failure
            else -> if (failure == null) RpcError("GetActivity", 404, "活动不在已加入的小组中") else RpcError("GetActivity", -1, "活动定位失败", failure)
        }
    }

    fun profileForUserId(userId: String): GlobalProfileDto? = profileCache.getByUserId(userId)

    /**
     * Fetches profiles for non-blank user ids that are not cached yet, in batches of 100 distinct
     * ids. For example 250 missing ids make three calls of 100, 100 and 50. A failed batch or a
     * bad item is skipped. The result holds only ids found in the cache afterwards.
     */
    suspend fun loadProfilesByUserIds(userIds: List<String>): Map<String, GlobalProfileDto> {
        // Fixture mode only reads the cache and makes no calls.
        if (environment.fixture) return userIds.mapNotNull { id -> profileCache.getByUserId(id)?.let { id to it } }.toMap()
        val missing = userIds.filter { it.isNotBlank() && profileCache.getByUserId(it) == null }.distinct().chunked(100)
        for (batch in missing) {
            val response = runCatching {
                registryClient.call(
                    "BatchGetProfiles",
                    buildJsonObject { put("userIds", JsonArray(batch.map { JsonPrimitive(it) })) }
                )
            }.getOrNull() ?: continue
            val profiles = response["profiles"] as? JsonArray ?: continue
            profiles.forEach { item ->
                val dto = runCatching { JsonProtocol.json.decodeFromJsonElement(GlobalProfileDto.serializer(), item) }.getOrNull()
                // applyProfile caches every profile and also adopts it as the session profile when
                // its key matches the identity.
                if (dto != null) applyProfile(dto)
            }
        }
        return userIds.mapNotNull { id -> profileCache.getByUserId(id)?.let { id to it } }.toMap()
    }

    // Fetches uncached profiles in batches of 100, then returns the cached ones keyed by hex public key.
    suspend fun loadProfiles(publicKeys: List<ByteArray>): Map<String, GlobalProfileDto> {
        if (environment.fixture) return emptyMap()
        // Duplicates are removed by hex string, because ByteArray equality compares references,
        // not contents.
        val missing = publicKeys
            .filter { it.isNotEmpty() && profileCache.getByPublicKey(it.toHex()) == null }
            .distinctBy { it.toHex() }
        missing.chunked(100).forEach { keys ->
            val payload =
                buildJsonObject {
                    put(
                        "publicKeys",
                        buildJsonArray {
                            keys.forEach { add(JsonPrimitive(it.toByteString().base64())) }
                        },
                    )
                }
            val response =
                runCatching {
                    registryClient.call("BatchGetProfiles", payload)
                }.getOrNull() ?: return@forEach
            val profiles = response["profiles"] as? JsonArray ?: return@forEach
            profiles.forEach { element ->
                runCatching {
                    JsonProtocol.json.decodeFromJsonElement(
                        GlobalProfileDto.serializer(),
                        element,
                    )
                }.onSuccess(::applyProfile)
            }
        }
        // The map is keyed by hex, so duplicate input keys collapse into one entry. Keys still
        // missing from the cache are absent from the map.
        return publicKeys.mapNotNull { key ->
            val hex = key.toHex()
            profileCache.getByPublicKey(hex)?.let { hex to it }
        }.toMap()
    }

    // ---- server ----

    suspend fun serverMembers(context: ServerContextDto): List<MembershipDto> {
        if (environment.fixture) return FixtureData.members
        // Without an identity the list is empty. Members that fail to decode are dropped one by
        // one instead of failing the whole list.
        val currentIdentity = identity ?: return emptyList()
        val client = ServerClient(context.endpoint, transport)
        val response =
            client.call(
                "ListMembers",
                buildJsonObject { put("serverId", context.serverId) },
                currentIdentity,
            )
        val members = response["members"] as? JsonArray ?: return emptyList()
        return buildList {
            members.forEach { element ->
                runCatching {
                    JsonProtocol.json.decodeFromJsonElement(MembershipDto.serializer(), element)
                }.onSuccess { add(it) }
            }
        }
    }

    // Uses the explicit endpoint when given, otherwise asks the registry for it.
    private suspend fun resolveEndpoint(
        serverId: String,
        explicit: String,
    ): String {
        if (explicit.isNotBlank()) return explicit
        val response =
            registryClient.call(
                "ResolveServer",
                buildJsonObject { put("serverId", serverId) },
            )
        // The endpoint is accepted either inside a "record" object or at the top level. toString
        // on a JSON string keeps its quotes, which trim('"') strips, so the text "x" becomes x.
        val endpoint = ((response["record"] as? JsonObject) ?: response)["endpoint"]
            ?.toString()?.trim('"').orEmpty()
        // A blank endpoint is reported as a 404, so callers treat it like a missing server.
        if (endpoint.isBlank()) throw RpcError("ResolveServer", 404, "未找到小组地址")
        return endpoint
    }

    /**
     * Makes a ServerInfo call without an identity. The info is taken from "serverInfo", then
     * "server", then the whole reply, in that order. A decode failure becomes a -1 RpcError.
     */
    private suspend fun serverInfo(
        client: ServerClient,
        serverId: String,
    ): ServerInfoDto {
        val response =
            client.call("ServerInfo", buildJsonObject { put("serverId", serverId) })
        val info = (response["serverInfo"] as? JsonObject)
            ?: (response["server"] as? JsonObject)
            ?: response
        return runCatching {
            JsonProtocol.json.decodeFromJsonElement(ServerInfoDto.serializer(), info)
        }.getOrElse { throw RpcError("ServerInfo", -1, "小组信息格式不正确") }
    }

    private fun upsertServer(context: ServerContextDto) {
        // Filtering out the old entry and then appending keeps one entry per server id, with the
        // updated server last.
        servers = servers.filterNot { it.serverId == context.serverId } + context
    }

    /**
     * Records a server joined through an approved application. The state is always active, the
     * role defaults to member, the server becomes current, and its pending-join entry is dropped
     * before persisting.
     */
    fun adoptJoinedServer(
        serverId: String,
        endpoint: String,
        info: ServerInfoDto,
        membership: MembershipDto?,
    ) {
        val context =
            ServerContextDto(
                serverId = serverId,
                endpoint = endpoint,
                name = info.name.ifBlank { serverId },
                description = info.description,
                role = membership?.role.orEmpty().ifBlank { "MEMBERSHIP_ROLE_MEMBER" },
                state = "MEMBERSHIP_STATE_ACTIVE",
                joinedAt = System.currentTimeMillis() / 1000,
                invitePolicy = info.invitePolicy,
            )
        upsertServer(context)
        currentServerId = context.serverId
        pendingJoins = pendingJoins.filterNot { it.serverId == serverId }
        persist()
    }

    /**
     * Replaces any earlier pending entry for the same server and stamps the submission time in
     * Unix seconds.
     */
    fun rememberPendingJoin(
        serverId: String,
        endpoint: String,
        name: String,
    ) {
        pendingJoins =
            pendingJoins.filterNot { it.serverId == serverId } +
            PendingJoinDto(
                serverId = serverId,
                endpoint = endpoint,
                name = name,
                submittedAt = System.currentTimeMillis() / 1000,
            )
        persist()
    }

    fun clearPendingJoin(serverId: String) {
        pendingJoins = pendingJoins.filterNot { it.serverId == serverId }
        persist()
    }

    /**
     * Polls GetMembership for each pending application. An active membership turns the entry into
     * a stored server, and rejection or not-found drops it. Any other state or error keeps the
     * entry. The return value says whether anything changed, and state is persisted only then.
     * Without an identity or with nothing pending, it returns false at once.
     */
    suspend fun refreshPendingJoins(): Boolean {
        val id = identity ?: return false
        if (pendingJoins.isEmpty()) return false
        var changed = false
        // Iterates over a copy, because pendingJoins is reassigned inside the loop.
        for (pending in pendingJoins.toList()) {
            try {
                val endpoint = pending.endpoint.ifBlank { resolveEndpoint(pending.serverId, "") }
                val client = ServerClient(endpoint, transport)
                val body = buildJsonObject { put("serverId", pending.serverId) }
                val result = client.call("GetMembership", body, id)
                // A reply without a membership keeps the entry for the next refresh.
                val membership = result.membership() ?: continue
                if (membership.isActive) {
                    // Server info is optional here. Without it, the stored pending name is used
                    // and the description is empty.
                    val info = runCatching { serverInfo(client, pending.serverId) }.getOrNull()
                    upsertServer(
                        ServerContextDto(
                            serverId = pending.serverId,
                            endpoint = endpoint,
                            name = info?.name?.takeIf { it.isNotBlank() } ?: pending.name,
                            description = info?.description.orEmpty(),
                            role = membership.role,
                            state = membership.state,
                            joinedAt = System.currentTimeMillis() / 1000,
                            invitePolicy = info?.invitePolicy,
                        ),
                    )
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                } else if (membership.isRejected) {
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: RpcError) {
                if (e.isNotFound) {
                    pendingJoins = pendingJoins.filterNot { it.serverId == pending.serverId }
                    changed = true
                }
                // 其它错误（网络等）保留待处理申请，等待下次刷新
            } catch (_: Exception) {
                // 解码异常等：保留待处理申请
            }
        }
        if (changed) persist()
        return changed
    }

    /**
     * The address is trimmed, and a blank one fails locally with 400 before any call.
     */
    suspend fun requestEmailCode(email: String, purpose: String): EmailChallengeDto {
        val address = email.trim()
        if (address.isEmpty()) throw RpcError("RequestEmailCode", 400, "邮箱为空")
        val body = buildJsonObject {
            put("email", address)
            put("purpose", purpose)
        }
        // 仅 UPDATE 用途携带身份签名。
        val signer = if (purpose == "EMAIL_CODE_PURPOSE_UPDATE") identity else null
        val result = registryClient.call("RequestEmailCode", body, signer)
        return result.emailChallenge()
            ?: throw RpcError("RequestEmailCode", -1, "验证码响应格式不正确")
    }

    /**
     * Requires an identity. The code is trimmed, and the returned profile is adopted, cached and
     * persisted.
     */
    suspend fun verifyEmail(requestId: String, code: String): GlobalProfileDto {
        val signer = identity ?: throw RpcError("VerifyEmail", 401, "尚未创建身份")
        val body = buildJsonObject {
            put("requestId", requestId)
            put("code", code.trim())
        }
        val result = registryClient.call("VerifyEmail", body, signer)
        val dto = result.profile() ?: throw RpcError("VerifyEmail", -1, "资料响应格式不正确")
        applyProfile(dto)
        persist()
        return dto
    }

    /**
     * Account recovery. A brand-new key pair is generated, its public key is sent with the emailed
     * code, and the call carries the new identity. Local state is wiped and the new identity
     * stored only after the registry returns a profile, so a failed call leaves the current
     * identity untouched.
     */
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
        // Clears the old identity's servers, caches and native store before the swap. keepIdentity
        // false also nulls identity until it is reassigned two steps later.
        clearIdentityBoundState(keepIdentity = false)
        identityStore.replace(replacement)
        identity = replacement
        profile = recovered
        profileCache.put(recovered)
        registrationSkipped = false
        // A recovered identity counts as backed up, so the state goes straight to Tabs.
        identityBackedUp = true
        startupState = StartupState.Tabs
        persist()
        return recovered
    }

    /**
     * Refreshes the name and description of each stored server from a ServerInfo call without an
     * identity. A missing or non-primitive field keeps the old value, and present values are
     * trimmed.
     */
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
                    // Only "serverInfo" or the whole reply is checked here; the "server" key read
                    // by the private serverInfo is not.
                    val info = response["serverInfo"] as? JsonObject ?: response
                    val refreshedName = (info["name"] as? JsonPrimitive)?.content?.trim() ?: entry.name
                    val refreshedDescription = (info["description"] as? JsonPrimitive)?.content?.trim() ?: entry.description
                    // Any successful reply marks the list as changed, so it is reassigned and
                    // persisted even when the values are equal.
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

    /**
     * Registers this identity's profile. If the registry reports a conflict, the existing profile
     * for this public key is fetched and used as the result. In both cases the session moves to
     * Tabs, clears the skip flag and persists.
     */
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
                        // The avatar is sent only when it is present and non-empty.
                        if (avatar != null && avatar.isNotEmpty()) {
                            put("avatar", avatar.toByteString().base64())
                        }
                    },
                    currentIdentity,
                )
            } catch (error: RpcError) {
                if (!error.isConflict) throw error
                registryClient.call(
                    "GetProfile",
                    buildJsonObject {
                        put("publicKey", currentIdentity.exportPublicKey().toByteString().base64())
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

    /**
     * Updates the profile in a call carrying this identity, then adopts and persists the reply.
     * phoneCiphertext is included whenever it is non-null, even if empty, while an empty avatar is
     * left out.
     */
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

    /**
     * Does not check the id against servers. An unknown id makes currentServer null.
     */
    fun setCurrentServer(serverId: String) {
        currentServerId = serverId
        persist()
    }

    /**
     * Opened once through the identity store and cached until clearIdentityBoundState or close.
     */
    fun openNativeStore(): NativeStore {
        return nativeStore ?: identityStore.openNativeStore().also { nativeStore = it }
    }

    /**
     * Created on first use and kept until clearIdentityBoundState or close.
     */
    fun mediaCache(): dev.gather.android.media.MediaCache {
        return mediaCacheValue ?: dev.gather.android.media.MediaCache(context).also { mediaCacheValue = it }
    }

    /**
     * Builds a new downloader on each call, all sharing the cached MediaCache.
     */
    fun mediaDownloader(): dev.gather.android.media.MediaDownloader {
        return dev.gather.android.media.MediaDownloader(mediaCache())
    }

    /**
     * Cached like the media cache and cleared along with it.
     */
    fun mediaBitmapLoader(): dev.gather.android.media.MediaBitmapLoader {
        return mediaBitmapLoaderValue ?: dev.gather.android.media.MediaBitmapLoader(mediaDownloader())
            .also { mediaBitmapLoaderValue = it }
    }

    /**
     * Builds a new instance on each call, over the shared native store.
     */
    fun mediaUploadStore(): dev.gather.android.media.MediaUploadStore {
        return dev.gather.android.media.MediaUploadStore(openNativeStore())
    }

    /**
     * Builds a new manager on each call, wired to a new upload store and the shared media cache.
     */
    fun mediaUploadManager(): dev.gather.android.media.MediaUploadManager {
        return dev.gather.android.media.MediaUploadManager(
            context,
            mediaUploadStore(),
            mediaCache(),
        )
    }

    /**
     * Every read goes through getConnectionCoordinator, so Kotlin and Java callers get the same
     * lazily created instance.
     */
    val connectionCoordinator: dev.gather.android.features.connection.ConnectionCoordinator
        @JvmName("connectionCoordinator") get() = getConnectionCoordinator()

    fun getConnectionCoordinator(): dev.gather.android.features.connection.ConnectionCoordinator {
        return connectionCoordinatorValue ?: dev.gather.android.features.connection.ConnectionCoordinator(this)
            .also { connectionCoordinatorValue = it }
    }

    /**
     * The coordinator is reset before it is dropped, and the next access builds a fresh one.
     */
    fun resetConnectionCoordinator() {
        connectionCoordinatorValue?.reset()
        connectionCoordinatorValue = null
    }

    /**
     * 使用当前客户端身份创建该服务域的媒体客户端。
     */
    fun mediaClient(context: ServerContextDto): MediaClient = MediaClient(context.endpoint, checkNotNull(identity) { "尚未创建身份" })

    /**
     * Only the "review-gallery" fixture state uses canned media. Other fixture states still get a
     * real MediaClient.
     */
    fun mediaGateway(
        context: ServerContextDto,
    ): MediaGateway = if (environment.fixture && environment.fixtureState == "review-gallery") FixtureMediaData.gateway() else mediaClient(context)

    /**
     * The default thread is "t:" plus the activity id. Coordinators come from the shared hub and
     * are paired with releaseDiscussionCoordinator.
     */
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
        // Uses the activity's formal thread id, or "f:" plus the activity id when that is blank.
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

    /**
     * Drops everything tied to the current identity and then persists. That covers the server list
     * and selection, configs, profile and flags, coordinators, the native store after clearing its
     * discussion state, the media helpers and the profile cache. Pending joins are kept.
     */
    fun clearIdentityBoundState(keepIdentity: Boolean = false) {
        servers = emptyList()
        currentServerId = null
        serverConfigs = emptyMap()
        profile = null
        registrationSkipped = false
        identityBackedUp = false
        resetConnectionCoordinator()
        discussionCoordinatorHub.closeAll()
        // A failure while clearing discussion state is ignored, so the store is still closed
        // below.
        runCatching { nativeStore?.clearDiscussionState() }
        nativeStore?.close()
        nativeStore = null
        mediaBitmapLoaderValue?.clear()
        mediaBitmapLoaderValue = null
        mediaCacheValue?.clearTemporary()
        mediaCacheValue = null
        profileCache.clear()
        if (!keepIdentity) identity = null
        persist()
    }

    /**
     * Releases the coordinators, the native store and the media helpers without persisting. Unlike
     * clearIdentityBoundState, it leaves the discussion state, the profile cache and the session
     * fields as they are.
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

    /**
     * Caches every profile, but makes it the session profile only when its key matches the current
     * identity. Batch-loaded profiles of other users therefore go only to the cache.
     */
    private fun applyProfile(value: GlobalProfileDto) {
        val publicKey = value.publicKeyHex()
        if (shouldAdoptProfile(publicKey, identity?.publicKeyHex())) profile = value
        profileCache.put(value)
    }

    /**
     * 安装固定的调试数据。
     */
    private fun installFixture() {
        // The session identity and the check-in organizer come from fixed secrets. With
        // fixtureIdentity "owner" they differ; otherwise both use the same secret.
        var secret = ByteArray(32) { if (environment.fixtureIdentity == "owner") 1 else 0x7f }
        identity = Identity.fromSecret(secret)
        if (environment.fixtureIdentity == "owner") {
            secret = ByteArray(32) { 0x7f }
        }
        FixtureData.setCheckinOrganizer(Identity.fromSecret(secret).exportPublicKey())
        profile =
            GlobalProfileDto(
                userId = "fixture-user",
                username = "fixture",
                nickname = "测试用户",
                email = "fixture@example.invalid",
                emailVerified = true,
                publicKey = identity!!.publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                registeredAt = 1_700_000_000L,
                updatedAt = 1_700_000_000L,
            )
        servers = listOf(FixtureData.server)
        currentServerId = FixtureData.server.serverId
        // These flags make isReadyForTabs true at once. Nothing here is persisted.
        registrationSkipped = true
        identityBackedUp = true
        startupState = StartupState.Tabs
        lastError = null
    }

    /**
     * 删除身份、持久化字段和本地数据库文件。
     */
    private fun resetLocal() {
        // Wipes the stored identity, the persisted context, the profile cache and the database
        // file with its -wal, -shm and -journal companions. It then resets the fields in memory
        // without calling persist().
        resetConnectionCoordinator()
        identityStore.deleteAll()
        persistedStore.clear()
        profileCache.clear()
        listOf("", "-wal", "-shm", "-journal").forEach { File(AppPaths.databaseFile(context).absolutePath + it).delete() }
        identity = null
        profile = null
        servers = emptyList()
        currentServerId = null
        serverConfigs = emptyMap()
        pendingJoins = emptyList()
        registrationSkipped = false
        identityBackedUp = false
        // A fresh default snapshot, so the next persist() carries nothing over from the cleared
        // one.
        persisted = PersistedContextV1()
    }

    /**
     * 将当前字段写入存储。
     */
    private fun persist() {
        // Only these five fields are written. Other snapshot fields keep their loaded values.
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
