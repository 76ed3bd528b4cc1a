/*
 * Encrypts byte arrays with an AES-GCM key held in the Android Keystore and stores each result as
 * a Base64 string in SharedPreferences under the entry's key. save, load and delete run under the
 * instance's monitor and go through encrypt or decrypt. Both of those fetch the Keystore key, or
 * generate it on first use, under a separate keyLock. No public operation throws: each catches its
 * exception, classifies it in recordFailure and publishes the outcome in healthRef, so callers
 * learn of a failure only through health or a null load. selfCheck round-trips a random canary
 * through the key without touching stored entries.
 */
package dev.gather.android.platform.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import dev.gather.core.SecureStore
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeystoreSecureStore(
    context: Context,
    prefsName: String = DEFAULT_PREFS_NAME,
    private val keyAlias: String = DEFAULT_KEY_ALIAS,
) : SecureStore {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * Starts healthy with no operation named, and each public call replaces the whole value rather
     * than merging into it.
     */
    private val healthRef = AtomicReference(SecureStoreHealth.healthy())
    /**
     * Guards the Keystore lookup and key generation apart from the instance monitor, because
     * selfCheck reaches the key without holding that monitor.
     */
    private val keyLock = Any()

    /**
     * Shows only the most recent operation on any entry. If calls interleave, a caller reading it
     * after load may see another thread's result, unless it holds the store's lock across both.
     */
    val health: SecureStoreHealth
        get() = healthRef.get()

    @Synchronized
    override fun save(key: String, data: ByteArray) {
        try {
            val envelope = encrypt(key, data)
            // commit is used because its boolean result is the only sign that the write failed; a
            // false result becomes an IOException so it is reported as Io.
            val saved = prefs.edit().putString(key, envelope).commit()
            if (!saved) {
                throw IOException("SharedPreferences commit failed")
            }
            healthRef.set(SecureStoreHealth.healthy("save"))
        } catch (t: Exception) {
            // The exception is swallowed after it is recorded, so a failed save returns normally
            // and only a read-back or health shows the data wasn't written.
            recordFailure(t, "save")
        }
    }

    @Synchronized
    override fun load(key: String): ByteArray? {
        // An absent entry is reported as Missing, which still counts as ok, so callers can tell an
        // empty slot from a key or decrypt failure.
        val envelope = prefs.getString(key, null) ?: run {
            healthRef.set(SecureStoreHealth.missing("load"))
            return null
        }
        return try {
            val plaintext = decrypt(key, envelope)
            healthRef.set(SecureStoreHealth.healthy("load"))
            plaintext
        } catch (t: Exception) {
            // Any key or decrypt error returns null just as a missing entry does; only health
            // tells the two apart.
            recordFailure(t, "load")
            null
        }
    }

    @Synchronized
    override fun delete(key: String) {
        try {
            val deleted = prefs.edit().remove(key).commit()
            if (!deleted) {
                throw IOException("SharedPreferences commit failed")
            }
            healthRef.set(SecureStoreHealth.healthy("delete"))
        } catch (t: Exception) {
            recordFailure(t, "delete")
        }
    }

    /**
     * Encrypts 32 random bytes with a fixed AAD and decrypts them with the IV the encrypting
     * cipher chose, returning true only if the same bytes come back; any exception, including one
     * from creating the key, gives false and a recorded failure.
     */
    fun selfCheck(): Boolean =
        try {
            val secretKey = getOrCreateSecretKey()
            val aad = "gather.selfcheck".toByteArray(Charsets.UTF_8)
            val canary = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val encrypt = Cipher.getInstance(TRANSFORMATION)
            encrypt.init(Cipher.ENCRYPT_MODE, secretKey)
            encrypt.updateAAD(aad)
            val ciphertext = encrypt.doFinal(canary)
            val iv = encrypt.iv
            val decrypt = Cipher.getInstance(TRANSFORMATION)
            decrypt.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
            decrypt.updateAAD(aad)
            val decoded = decrypt.doFinal(ciphertext)
            val ok = decoded.contentEquals(canary)
            healthRef.set(
                if (ok) {
                    SecureStoreHealth.healthy("selfCheck")
                } else {
                    SecureStoreHealth.failed(SecureStoreFailure.Decrypt, "selfCheck", "canary mismatch")
                },
            )
            ok
        } catch (t: Exception) {
            recordFailure(t, "selfCheck")
            false
        }

    /**
     * Lays out the version byte, the IV length byte, the IV, then the ciphertext with its 16-byte
     * tag; for example a 12-byte IV and a 5-byte plaintext give 1 + 1 + 12 + 21 = 35 bytes before
     * Base64.
     */
    private fun encrypt(entryKey: String, plaintext: ByteArray): String {
        val secretKey = getOrCreateSecretKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed because the key requires randomized encryption, so the Keystore picks a
        // fresh IV, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // The entry name is bound in as AAD, so an envelope copied under a different key fails the
        // tag check in decrypt.
        cipher.updateAAD(entryKey.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv
        // The IV length must fit in the single length byte: 255 is stored as the byte -1 and read
        // back as 255 through decrypt's and 0xFF.
        require(iv.size in 1..MAX_IV_LENGTH) { "unexpected GCM IV length: ${iv.size}" }
        val envelope = ByteArray(1 + 1 + iv.size + ciphertext.size)
        envelope[0] = ENVELOPE_VERSION.toByte()
        envelope[1] = iv.size.toByte()
        System.arraycopy(iv, 0, envelope, 2, iv.size)
        System.arraycopy(ciphertext, 0, envelope, 2 + iv.size, ciphertext.size)
        return Base64.encodeToString(envelope, Base64.NO_WRAP)
    }

    /**
     * Parses the envelope that encrypt writes and rejects malformed input with
     * IllegalArgumentException before any key work; recordFailure classes that as Decrypt.
     */
    private fun decrypt(entryKey: String, encoded: String): ByteArray {
        val envelope = Base64.decode(encoded, Base64.NO_WRAP)
        require(envelope.size >= 3) { "envelope too short" }
        require((envelope[0].toInt() and 0xFF) == ENVELOPE_VERSION) { "unsupported envelope version" }
        val ivLength = envelope[1].toInt() and 0xFF
        require(ivLength in 1..MAX_IV_LENGTH) { "unexpected IV length: $ivLength" }
        // At least one byte must follow the IV: with a 12-byte IV, a 14-byte envelope is rejected
        // and a 15-byte one passes, which leaves a too-short tag for the cipher to reject.
        require(envelope.size > 2 + ivLength) { "empty ciphertext" }
        val iv = envelope.copyOfRange(2, 2 + ivLength)
        val ciphertext = envelope.copyOfRange(2 + ivLength, envelope.size)
        val secretKey = getOrCreateSecretKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        cipher.updateAAD(entryKey.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertext)
    }

    /**
     * Loads the AndroidKeyStore on every call and reuses the entry under keyAlias; if that entry
     * is absent or isn't a secret-key entry, a new key is generated under the same alias.
     */
    private fun getOrCreateSecretKey(): SecretKey = synchronized(keyLock) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getEntry(keyAlias, null)
        if (existing is KeyStore.SecretKeyEntry) {
            existing.secretKey
        } else {
            generateSecretKey()
        }
    }

    /**
     * Only InvalidAlgorithmParameterException moves on to the next size, and any other error
     * propagates at once. If every size is rejected, the last such exception is rethrown; the
     * IllegalStateException is reached only when KEY_SIZES is empty.
     */
    private fun generateSecretKey(): SecretKey {
        var lastError: InvalidAlgorithmParameterException? = null
        for (keySize in KEY_SIZES) {
            try {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                // GCM with no padding matches TRANSFORMATION, and randomized encryption forces the
                // Keystore-chosen IV that encrypt relies on; the key can be used without user
                // authentication.
                val spec = KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(keySize)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build()
                keyGenerator.init(spec)
                return keyGenerator.generateKey()
            } catch (t: InvalidAlgorithmParameterException) {
                lastError = t
            }
        }
        throw lastError ?: IllegalStateException("cannot generate Keystore key")
    }

    /**
     * Keystore errors map to KeyInvalid; tag, padding and argument errors map to Decrypt;
     * IOException, including a failed commit, maps to Io; anything else maps to Unknown.
     */
    private fun recordFailure(t: Exception, operation: String) {
        val failure = when (t) {
            is KeyPermanentlyInvalidatedException,
            is UnrecoverableKeyException,
            is KeyStoreException,
            -> SecureStoreFailure.KeyInvalid
            is AEADBadTagException,
            is BadPaddingException,
            is IllegalArgumentException,
            -> SecureStoreFailure.Decrypt
            is IOException -> SecureStoreFailure.Io
            else -> SecureStoreFailure.Unknown
        }
        healthRef.set(SecureStoreHealth.failed(failure, operation, t.javaClass.simpleName))
        // Only the exception's class name is logged and stored, never its message or the entry's
        // data.
        Log.w(TAG, "secure store $operation failed: ${t.javaClass.simpleName}")
    }

    companion object {
        private const val TAG = "gather"
        const val DEFAULT_PREFS_NAME = "gather_secure_store"
        /**
         * Entries written under a different alias fail the tag check, because a different key is
         * generated here.
         */
        const val DEFAULT_KEY_ALIAS = "gather.secure_store.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ENVELOPE_VERSION = 1
        /**
         * 128 bits gives the 16-byte tag that doFinal appends to each ciphertext.
         */
        private const val TAG_LENGTH_BITS = 128
        private const val MAX_IV_LENGTH = 255

        // Tried in order; the next size is used when the Keystore rejects the previous one.
        private val KEY_SIZES = intArrayOf(256, 128)
    }
}
