package dev.gather.android.session

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.gather.android.AppEnvironment
import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.discussion.DiscussionCoordinatorHub
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaCache
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerConfigDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.publicKeyHex
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcClient
import dev.gather.android.platform.security.AndroidKeystoreSecureStore
import dev.gather.android.platform.security.IdentityStore
import dev.gather.core.Identity
import dev.gather.core.NativeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Holds the session's observable state and drives the startup and identity flows.
@Suppress("TooManyFunctions")
class AppSession(
    context: Context,
    val environment: AppEnvironment,
) {
    private val context = context
    private val secureStore = AndroidKeystoreSecureStore(context)
    val identityStore = IdentityStore(secureStore, context)
    private val transport = OkHttpRpcTransport()
    val registryClient = RegistryClient(
        RpcClient(environment.registryUrl, transport),
    )
    private val persistedStore = PersistedContextStore(context)
    val profileCache = ProfileCache(persistedStore)
    /**
     * Loaded once at construction. It seeds servers, pending joins and the backup and skip flags.
     */
    private var persisted = persistedStore.load()
    private var nativeStore: NativeStore? = null
    private var connectionCoordinatorValue: ConnectionCoordinator? = null
    private var mediaCacheValue: MediaCache? = null
    private var mediaBitmapLoaderValue: MediaBitmapLoader? = null
    private val discussionCoordinatorHub = DiscussionCoordinatorHub()

    var identity by mutableStateOf<Identity?>(null)
        private set
    var profile by mutableStateOf<GlobalProfileDto?>(null)
        private set
    var servers by mutableStateOf(persisted.servers)
        private set
    var currentServerId by mutableStateOf(persisted.currentServerId)
        private set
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

    val currentServer: ServerContextDto?
        get() = currentServerId?.let { id -> servers.firstOrNull { it.serverId == id } }
    /**
     * True only when an identity exists, a profile exists or registration was skipped, and the
     * startup flow has reached Tabs.
     */
    val isReadyForTabs: Boolean
        get() = identity != null &&
            (profile != null || registrationSkipped) &&
            startupState == StartupState.Tabs

    suspend fun start() {
        startupState = StartupState.Bootstrapping
        lastError = null
        try {
            // Fixture mode returns before any local reset or identity load.
            if (environment.fixture) {
                installFixture()
                return
            }
            if (environment.resetLocal) resetLocal()

            val loaded = withContext(Dispatchers.IO) { identityStore.loadIdentity() }
            identity = loaded
            if (loaded == null) {
                startupState = StartupState.NeedsIdentity
                return
            }

            val cached = profileCache.getByPublicKey(loaded.publicKeyHex())
            // A cached profile is used only if its public key matches the loaded identity.
            profile = cached.takeIf { it?.publicKeyHex() == loaded.publicKeyHex() }
            // The backup check comes before the profile check, so an unbacked identity stops at
            // NeedsBackup even when a cached profile exists.
            if (!identityBackedUp) {
                startupState = StartupState.NeedsBackup
                return
            }
            startupState = if (cached == null && !registrationSkipped) {
                StartupState.NeedsProfile
            } else {
                StartupState.Tabs
            }
            refreshProfile()
            // refreshProfile() may move startupState away from Tabs, in which case pending joins
            // and servers are not fetched.
            if (startupState != StartupState.Tabs) return
            refreshPendingJoins()
            refreshServers()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            lastError = userFacing(error)
            // The fallback message is used when userFacing() gives no text.
            startupState = StartupState.Error(lastError ?: "启动失败")
        }
    }

    fun createIdentity(): Identity {
        // The old coordinator is reset and dropped so no connection state carries over to the new
        // identity.
        connectionCoordinatorValue?.reset()
        connectionCoordinatorValue = null
        val created = identityStore.create()
        identity = created
        profile = null
        registrationSkipped = false
        identityBackedUp = false
        // A new identity stays in NeedsIdentity until markIdentityBackedUp() moves it forward.
        startupState = StartupState.NeedsIdentity
        persist()
        return created
    }

    fun markIdentityBackedUp() {
        identityBackedUp = true
        startupState = if (profile == null && !registrationSkipped) {
            StartupState.NeedsProfile
        } else {
            StartupState.Tabs
        }
        persist()
    }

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

    fun requestProfileSetup() {
        startupState = StartupState.NeedsProfile
    }

    suspend fun restoreIdentity(mnemonic: String): Identity {
        val previous = identity
        val restored = identityStore.restore(mnemonic)
        identity = restored
        // Identity-bound state is cleared only when the restored key differs, so restoring the
        // same mnemonic keeps it.
        if (previous?.publicKeyHex() != restored.publicKeyHex()) {
            clearIdentityBoundState(keepIdentity = true)
        }
        val cached = profileCache.getByPublicKey(restored.publicKeyHex())
        profile = cached.takeIf { it?.publicKeyHex() == restored.publicKeyHex() }
        registrationSkipped = false
        // Restoring from a mnemonic counts as backed up, so NeedsBackup is skipped.
        identityBackedUp = true
        persist()
        refreshProfile()
        // Error after the refresh falls back to Tabs or NeedsProfile, depending on whether a
        // profile is known. Tabs and NeedsProfile are kept as they are, and any other state moves
        // forward the same way.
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

}
