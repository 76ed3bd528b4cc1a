// Stand-in for the phone's Android Keystore: the JCA provider named "AndroidKeyStore" that Android
// installs in every app process (Robolectric has none). AES keys are made from a KeyGenParameterSpec
// (alias, key size) and kept under their alias: in memory for the life of the process, or, when
// install() is given the phone's key file (the host launcher), in that file from one launch to the
// next; the app's AES/GCM Cipher then uses them as ordinary AES keys. The host launcher and test
// setup call install(), as the phone's OS would.
package dev.gather.device

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object DeviceKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()
    private var keyFile: File? = null

    /**
     * Idempotent; replaces a provider left by another class loader (an earlier Robolectric sandbox).
     * With [keyFile], the keys are read from it and every change is written back to it.
     */
    @Synchronized
    fun install(keyFile: File? = null) {
        if (keyFile != null) {
            this.keyFile = keyFile
            keys.clear()
            if (keyFile.exists()) {
                val stored = Properties().apply { keyFile.inputStream().use { load(it) } }
                stored.stringPropertyNames().forEach { keys[it] = SecretKeySpec(Base64.getDecoder().decode(stored.getProperty(it)), "AES") }
            }
        }
        if (Security.getProvider(NAME) is KeystoreProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }

    @Synchronized
    private fun store() {
        val file = keyFile ?: return
        val stored = Properties()
        keys.forEach { (alias, key) -> stored.setProperty(alias, Base64.getEncoder().encodeToString(key.encoded)) }
        file.parentFile?.mkdirs()
        file.outputStream().use { stored.store(it, "AndroidKeyStore stand-in: the phone's keys") }
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
            })
        }
    }

    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            store()
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null

        // Keys enter only through the KeyGenerator, as in the Android Keystore for this app.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("AndroidKeyStore stand-in: generate keys with KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("AndroidKeyStore stand-in: generate keys with KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("AndroidKeyStore stand-in holds no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported")
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            if (spec.keySize !in intArrayOf(128, 192, 256)) {
                throw InvalidAlgorithmParameterException("unsupported AES key size: ${spec.keySize}")
            }
            this.spec = spec
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
            val bytes = ByteArray(spec.keySize / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it; store() }
        }
    }
}
