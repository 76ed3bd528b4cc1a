/*
 * Keeps the identity seed and a 32-byte database key as two entries in the secure store, and turns
 * that store's silent failures into exceptions or lastError text. Each write is checked by loading
 * the entry back, because the store's save reports failure only through health. The database key
 * is created only when the store reports it Missing. That whole load, create and verify sequence
 * runs under the store's own monitor, which the store's synchronized methods re-enter.
 * openNativeStore passes the key to Database.open.
 */
package dev.gather.android.platform.security

import android.content.Context
import dev.gather.android.platform.storage.AppPaths
import dev.gather.android.platform.storage.Database
import dev.gather.core.Identity
import dev.gather.core.NativeStore
import java.security.SecureRandom

/** Adapter over [AndroidKeystoreSecureStore] for the identity seed and the database key. */
class IdentityStore(
    private val secureStore: AndroidKeystoreSecureStore,
    private val context: Context,
) {
    /**
     * Volatile so a value set on one thread is seen by readers on others; it is null after a
     * success or a missing entry, and otherwise holds a short reason.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Decrypts the whole seed just to test for it, and replaces the store's health as a side
     * effect.
     */
    fun hasIdentity(): Boolean = secureStore.load(IDENTITY_SEED_KEY) != null

    fun loadIdentity(): Identity? {
        val seed = secureStore.load(IDENTITY_SEED_KEY) ?: run {
            // For a missing seed health.detail is null, so lastError is cleared; after a failure
            // it holds the exception's class name.
            lastError = secureStore.health.detail
            return null
        }
        return try {
            Identity.fromSecret(seed).also { lastError = null }
        } catch (t: Exception) {
            lastError = "identity seed invalid: ${t.javaClass.simpleName}"
            null
        }
    }

    fun create(): Identity {
        val identity = Identity.generate()
        saveIdentity(identity)
        return identity
    }

    fun restore(mnemonic: String): Identity {
        val identity = Identity.fromMnemonic(mnemonic)
        saveIdentity(identity)
        return identity
    }

    fun replace(identity: Identity) {
        saveIdentity(identity)
    }

    /**
     * Throws if the reloaded bytes differ from the exported seed or can't be read, since a failed
     * save returns normally; create, restore and replace all rely on this check.
     */
    fun saveIdentity(identity: Identity) {
        val seed = identity.exportSecret()
        secureStore.save(IDENTITY_SEED_KEY, seed)
        val verification = secureStore.load(IDENTITY_SEED_KEY)
        if (verification == null || !verification.contentEquals(seed)) {
            throw IllegalStateException("identity seed write failed")
        }
        lastError = null
    }

    fun deleteIdentity() {
        secureStore.delete(IDENTITY_SEED_KEY)
        lastError = secureStore.health.detail
    }

    fun hasDatabaseKey(): Boolean = secureStore.load(DATABASE_KEY_KEY) != null

    // The store's lock is held from the load to the health read, so no other call on the store
    // can replace that health in between.
    fun loadOrCreateDatabaseKey(): ByteArray = synchronized(secureStore) {
        secureStore.load(DATABASE_KEY_KEY)?.let {
            // A stored key whose length isn't 32 is treated as an error and is not regenerated.
            if (it.size != DATABASE_KEY_LENGTH) {
                lastError = "database key has unexpected length: ${it.size}"
                throw IllegalStateException(lastError)
            }
            lastError = null
            return it
        }
        val health = secureStore.health
        // Only a real Missing result leads to a new key; a Decrypt or KeyInvalid failure throws
        // instead of overwriting the stored entry with fresh random bytes.
        if (health.failure != SecureStoreFailure.Missing) {
            lastError = "database key unavailable: ${health.failure ?: SecureStoreFailure.Unknown}"
            throw IllegalStateException(lastError)
        }
        val key = ByteArray(DATABASE_KEY_LENGTH).also { SecureRandom().nextBytes(it) }
        secureStore.save(DATABASE_KEY_KEY, key)
        val verification = secureStore.load(DATABASE_KEY_KEY)
        if (verification == null || !verification.contentEquals(key)) {
            lastError = "database key write failed"
            throw IllegalStateException(lastError)
        }
        lastError = null
        return key
    }

    fun deleteDatabaseKey() {
        secureStore.delete(DATABASE_KEY_KEY)
        lastError = secureStore.health.detail
    }

    /**
     * Each delete records its failure in health and lastError instead of throwing, so both are
     * always attempted.
     */
    fun deleteAll() {
        deleteIdentity()
        deleteDatabaseKey()
    }

    /**
     * Loads or creates the key on every call, so this throws IllegalStateException whenever the
     * key can't be read or written.
     */
    fun openNativeStore(): NativeStore = Database.open(context, loadOrCreateDatabaseKey())

    fun databasePath(): String = AppPaths.databaseFile(context).absolutePath

    companion object {
        const val IDENTITY_SEED_KEY = "gather.identity_seed"
        const val DATABASE_KEY_KEY = "gather.db_key"
        const val DATABASE_KEY_LENGTH = 32
    }
}
