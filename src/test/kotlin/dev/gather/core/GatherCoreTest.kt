/*
 * Checks core primitives one at a time. Request signatures are checked against BouncyCastle's
 * Ed25519 verifier. The tests also cover the mnemonic round trip with its refusals, the media
 * chunk plan and per-chunk encryption, media references sealed to a public key, and NativeStore
 * values that outlast closing the file.
 */
package dev.gather.core

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.nio.file.Files

class GatherCoreTest {
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun signedRequestVerifiesWithThePublicKey() {
        val identity = Identity.generate()
        val body = "{\"serverId\":\"s1\"}".toByteArray()
        // The signature comes back as hex.
        val signature = identity.signRequest("n-1", 1_700_000_000L, body)
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(unhex(identity.publicKeyHex()), 0)) }
        // The signed bytes are the nonce, a newline, the timestamp, a newline, then the body.
        val signed = "n-1\n1700000000\n".toByteArray() + body
        verifier.update(signed, 0, signed.size)
        assertTrue(verifier.verifySignature(unhex(signature)))
        // verifySignature resets the signer's buffer, so this feeds the same message minus its
        // last byte, which must fail.
        verifier.update(signed, 0, signed.size - 1)
        assertFalse(verifier.verifySignature(unhex(signature)))
    }

    @Test
    fun mnemonicRoundTripAndWrongWordRefused() {
        // A fixed secret makes the mnemonic the same on every run.
        val identity = Identity.fromSecret(ByteArray(32) { (it * 7).toByte() })
        val words = identity.mnemonic()
        assertEquals(24, words.split(" ").size)
        // Restoring must accept uppercase, newlines between words and surrounding spaces.
        val restored = Identity.fromMnemonic("  ${words.uppercase().replace(" ", "\n ")} ")
        assertEquals(identity.publicKeyHex(), restored.publicKeyHex())
        assertEquals(identity.uuid(), restored.uuid())
        assertArrayEquals(identity.exportSecret(), Identity.fromSecret(restored.exportSecret()).exportSecret())
        // Another list word (checksum) and a word outside the list.
        for (wrong in listOf("zoo", "gatherx")) {
            // Replaces the fourth word: first with another list word, then with a word outside the
            // list.
            val list = words.split(" ").toMutableList().also { it[3] = wrong }
            try {
                Identity.fromMnemonic(list.joinToString(" "))
                fail("$wrong must be refused")
            } catch (e: CoreException.Identity) {
            }
        }
        // Encrypted by the restored identity and decrypted by the original, so both hold the same
        // key.
        assertEquals("13800000000", identity.profileDecryptPhone(restored.profileEncryptPhone("13800000000")))
    }

    @Test
    fun mediaChunksRoundTripAndTamperingIsRefused() {
        val key = mediaNewKey()
        // 2,500,000 bytes in 1,048,576-byte chunks: two full chunks make 2,097,152, leaving
        // 402,848 for the third.
        val plan = mediaChunkPlan(2_500_000UL, 1_048_576UL)
        assertEquals(listOf(1_048_576UL, 1_048_576UL, 402_848UL), plan.map { it.plainLen })
        // Each earlier chunk takes 1,048,576 + 16 bytes of ciphertext, so the third starts at 2 ×
        // 1,048,592.
        assertEquals(2UL * 1_048_592UL, plan[2].cipherOffset)
        val plain = ByteArray(1000) { it.toByte() }
        val sealed = mediaEncryptChunk(key, "m1", 2_500_000UL, 2UL, plain)
        assertEquals(plain.size + 16, sealed.size)
        assertArrayEquals(plain, mediaDecryptChunk(key, "m1", 2_500_000UL, 2UL, sealed))
        // Flips the low bit of one ciphertext byte.
        sealed[10] = (sealed[10].toInt() xor 1).toByte()
        // The second attempt decrypts a valid chunk 2 as chunk 1, so the chunk index is bound into
        // the encryption.
        for (attempt in listOf({ mediaDecryptChunk(key, "m1", 2_500_000UL, 2UL, sealed) }, { mediaDecryptChunk(key, "m1", 2_500_000UL, 1UL, mediaEncryptChunk(key, "m1", 2_500_000UL, 2UL, plain)) })) {
            try {
                attempt()
                fail("a changed chunk must be refused")
            } catch (e: CoreException.Media) {
            }
        }
        val owner = Identity.generate()
        val ref = makeMediaRef("m1", key, "image/png", 1u, 2_500_000UL, 1_048_576UL)
        val sealedRef = mediaSealRef(ref, unhex(owner.publicKeyHex()), 1)
        // The reference sealed to the owner's public key opens with the owner's secret to the same
        // parsed value.
        assertEquals(parseMediaRef(ref), mediaOpenRef(sealedRef, owner.exportSecret(), 1))
    }

    @Test
    fun storeKeepsValuesAcrossReopeningTheFile() {
        val dir = Files.createTempDirectory("gather-store").toFile()
        val path = File(dir, "gather.db").absolutePath
        // use closes the store, so the second open reads only what reached the file.
        NativeStore.open(path, ByteArray(32)).use { store ->
            store.kvPut("media.upload.index", "a,b".toByteArray())
            store.saveCredential("act", CredentialRecord(ByteArray(32) { 1 }, ByteArray(64) { 2 }, 100L, 1UL))
        }
        // Reopened with the same key as the first open.
        NativeStore.open(path, ByteArray(32)).use { store ->
            assertEquals("a,b", store.kvGet("media.upload.index")?.decodeToString())
            // The credential's third field is read back as its signedAt.
            assertEquals(100L, store.loadCredentials("act").single().signedAt)
            store.kvDelete("media.upload.index")
            // After kvDelete the key reads as null.
            assertEquals(null, store.kvGet("media.upload.index"))
        }
        dir.deleteRecursively()
    }
}
