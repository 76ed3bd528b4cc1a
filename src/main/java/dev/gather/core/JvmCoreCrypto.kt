/*
 * Implements the gather_core operations in pure Kotlin on the JVM. CoreCrypto supplies hashing,
 * HKDF, HMAC, AEAD sealing, Ed25519 and X25519, plus lp, the length-prefixed encoding that every
 * signed, hashed or MACed message here is built from. IdentityCore wraps one 32-byte seed and
 * derives from it the signing key, the X25519 secret and per-purpose symmetric keys chosen by HKDF
 * labels. CoreFunctions holds the stateless operations: the activity state table, check-in and
 * user QR payloads, media chunk planning and encryption, MediaRef JSON, sealed refs and the JSON
 * RPC body checks. The only shared state is one SecureRandom.
 */
package dev.gather.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.rfc7748.X25519
import org.web3j.crypto.MnemonicUtils
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

// gather_core on the JVM: cryptography, identity, media, QR payloads and the RPC codec.
// Ed25519, X25519, ChaCha20-Poly1305 (16-byte tag), HKDF-SHA256 and HMAC come from BouncyCastle;
// the BIP-39 word list from web3j crypto.

internal object CoreCrypto {
    /**
     * One SecureRandom serves every random draw in this file: nonces, ephemeral keys and media
     * keys.
     */
    val random = SecureRandom()

    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Hashes the parts back to back with no separators, so callers that need the parts kept apart
     * pass them through lp first.
     */
    fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

    /**
     * HKDF-SHA256 with no salt and the label as info; the same ikm with different labels, such as
     * gather/phone and gather/checkin-code, gives unrelated keys.
     */
    fun hkdf(ikm: ByteArray, info: String, len: Int = 32): ByteArray =
        ByteArray(len).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, null, info.toByteArray())) }
                .generateBytes(it, 0, len)
        }

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        ByteArray(32).also { HMac(SHA256Digest()).apply { init(KeyParameter(key)); update(data, 0, data.size); doFinal(it, 0) } }

    // Length-prefixed parts, so no two different lists of parts give the same bytes.
    fun lp(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        // Each part becomes a 4-byte big-endian length and then its bytes, so a 3-byte array gives
        // 7 bytes and a Long gives 12.
        for (p in parts) {
            // Strings use toByteArray(), which is UTF-8 in Kotlin; Int parts take 4 bytes and Long
            // or ULong parts take 8; any other type throws IllegalStateException.
            val b = when (p) {
                is ByteArray -> p
                is String -> p.toByteArray()
                is Long -> ByteBuffer.allocate(8).putLong(p).array()
                is ULong -> ByteBuffer.allocate(8).putLong(p.toLong()).array()
                is Int -> ByteBuffer.allocate(4).putInt(p).array()
                else -> error("lp: $p")
            }
            write(ByteBuffer.allocate(4).putInt(b.size).array()); write(b)
        }
    }.toByteArray()

    // ChaCha20-Poly1305: ciphertext = plaintext + 16; null when the tag does not match.
    fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? {
        // 128 is the tag length in bits, the 16-byte tag; a key or nonce of the wrong length
        // throws here, before the try below.
        val c = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad)) }
        // getOutputSize gives input + 16 when encrypting and input - 16 when decrypting, so out
        // has exactly the needed size.
        val out = ByteArray(c.getOutputSize(input.size))
        return try {
            val n = c.processBytes(input, 0, input.size, out, 0)
            c.doFinal(out, n)
            out
        } catch (e: org.bouncycastle.crypto.InvalidCipherTextException) {
            null
        }
    }

    // nonce(12) + AEAD under a random nonce.
    fun sealWithKey(key: ByteArray, plaintext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // A fresh random nonce per call keeps repeated seals under one key from reusing a nonce;
        // the result is 12 + plaintext + 16 bytes.
        val nonce = randomBytes(12)
        return nonce + aead(true, key, nonce, plaintext, aad)!!
    }

    /**
     * 28 is the 12-byte nonce plus the 16-byte tag, so a shorter blob cannot hold even an empty
     * plaintext and yields null.
     */
    fun openWithKey(key: ByteArray, blob: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? =
        if (blob.size < 28) null else aead(false, key, blob.copyOf(12), blob.copyOfRange(12, blob.size), aad)

    fun edPublic(seed: ByteArray): ByteArray = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded

    fun sign(seed: ByteArray, msg: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, Ed25519PrivateKeyParameters(seed, 0)); update(msg, 0, msg.size); generateSignature() }

    /**
     * runCatching turns any exception, such as one from a malformed point, into false; the size
     * checks reject wrong lengths before BouncyCastle sees them.
     */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = runCatching {
        pub.size == 32 && sig.size == 64 &&
            Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(pub, 0)); update(msg, 0, msg.size); verifySignature(sig) }
    }.getOrDefault(false)

    // The X25519 secret of an Ed25519 seed: the first half of SHA-512(seed) (X25519 clamps it).
    fun xSecret(seed: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(seed).copyOf(32)

    fun xPublic(secret: ByteArray): ByteArray = ByteArray(32).also { X25519.scalarMultBase(secret, 0, it, 0) }

    /**
     * The Curve25519 field prime, 2^255 - 19.
     */
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    // The Montgomery u of an Ed25519 public key: u = (1 + y) / (1 - y) mod p.
    fun xPublicFromEd(edPub: ByteArray): ByteArray {
        if (edPub.size != 32) throw CoreException.Invalid("公钥长度无效")
        // Ed25519 stores y little-endian with the x sign in the top bit; reversing makes it
        // big-endian for BigInteger, and the mask clears that sign bit.
        val le = edPub.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() }
        val y = BigInteger(1, le)
        // When y = 1, 1 - y is zero and modInverse throws ArithmeticException rather than
        // CoreException.
        val u = BigInteger.ONE.add(y).multiply(BigInteger.ONE.subtract(y).mod(P).modInverse(P)).mod(P)
        // Writes u back little-endian: byte i holds bits 8i to 8i+7 of u.
        return ByteArray(32) { u.shiftRight(8 * it).toByte() }
    }

    /**
     * calculateAgreement returns false when BouncyCastle rejects the agreement; that case becomes
     * CoreException.Invalid.
     */
    fun x25519(secret: ByteArray, pub: ByteArray): ByteArray =
        ByteArray(32).also { if (!X25519.calculateAgreement(secret, 0, pub, 0, it, 0)) throw CoreException.Invalid("公钥无效") }

    // Anonymous sealing: an ephemeral X25519 key agrees with the recipient's; sealed = ephemeral public + AEAD.
    fun sealTo(recipientX: ByteArray, plaintext: ByteArray, label: String): ByteArray {
        // A new ephemeral secret on every call; its public half travels in clear as the first 32
        // bytes of the sealed output.
        val eph = randomBytes(32)
        val ephPub = xPublic(eph)
        // Putting both public keys into the HKDF input ties the key to this ephemeral-recipient
        // pair, and the label separates different uses of one pair.
        val key = hkdf(x25519(eph, recipientX) + ephPub + recipientX, label)
        // The fixed zero nonce is paired with a key derived from a fresh ephemeral secret each
        // time; the output is 32 + plaintext + 16 bytes.
        return ephPub + aead(true, key, ByteArray(12), plaintext)!!
    }

    fun openSealed(secretX: ByteArray, sealed: ByteArray, label: String): ByteArray? {
        // 48 is the 32-byte ephemeral key plus the 16-byte tag.
        if (sealed.size < 48) return null
        val ephPub = sealed.copyOf(32)
        // Recomputes the recipient public key from secretX so the HKDF input matches what sealTo
        // built: shared secret, then ephemeral public key, then recipient public key.
        val key = hkdf(x25519(secretX, ephPub) + ephPub + xPublic(secretX), label)
        return aead(false, key, ByteArray(12), sealed.copyOfRange(32, sealed.size))
    }

    /**
     * Lowercase, two digits per byte; negative bytes format as their unsigned value, so -1 gives
     * ff.
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Accepts either case; an odd length or any non-hex character gives null, and an empty string
     * gives an empty array.
     */
    fun unhex(s: String): ByteArray? =
        if (s.length % 2 != 0 || !s.all { it in "0123456789abcdefABCDEF" }) null
        else ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/** The identity held behind an `Identity` handle: a 32-byte seed that is the Ed25519 private key. */
internal class IdentityCore(val seed: ByteArray) {
    /**
     * Both values are derived once at construction from the same seed.
     */
    val publicKey: ByteArray = CoreCrypto.edPublic(seed)
    val xSecret: ByteArray = CoreCrypto.xSecret(seed)

    fun sign(msg: ByteArray) = CoreCrypto.sign(seed, msg)

    /**
     * BIP-39 words for the 32-byte seed, 24 of them, which fromMnemonic turns back into the same
     * seed.
     */
    fun mnemonic(): String = MnemonicUtils.generateMnemonic(seed)

    fun publicKeyHex() = CoreCrypto.hex(publicKey)

    // A version-8 UUID over the first 16 bytes of SHA-256(public key).
    fun uuid(): String {
        // Only the first 16 of the 32 hash bytes are used, read as two big-endian longs.
        val h = CoreCrypto.sha256(publicKey)
        // Sets the version nibble of byte 6 to 8.
        h[6] = ((h[6].toInt() and 0x0f) or 0x80).toByte()
        // Sets the top two bits of byte 8 to 10, the RFC 4122 variant.
        h[8] = ((h[8].toInt() and 0x3f) or 0x80).toByte()
        val bb = ByteBuffer.wrap(h)
        return UUID(bb.long, bb.long).toString()
    }

    // Ed25519 over utf8(nonce) + '\n' + utf8(timestamp) + '\n' + body, as lowercase hex.
    fun signRequest(nonce: String, timestamp: Long, body: ByteArray): String =
        CoreCrypto.hex(sign("$nonce\n$timestamp\n".toByteArray() + body))

    /**
     * Each label gives its own 32-byte key from the seed, so, for example, the phone key cannot
     * open check-in records.
     */
    private fun selfKey(label: String) = CoreCrypto.hkdf(seed, label)

    fun encryptPhone(phone: String) = CoreCrypto.sealWithKey(selfKey("gather/phone"), phone.toByteArray())

    /**
     * A different seed or an altered blob fails the tag, and that failure surfaces as
     * CoreException.Identity.
     */
    fun decryptPhone(blob: ByteArray): String =
        CoreCrypto.openWithKey(selfKey("gather/phone"), blob)?.toString(Charsets.UTF_8)
            ?: throw CoreException.Identity("手机号无法解密")

    // The organizer's 6-character code for (activity, bucket), keyed by the seed.
    fun checkinCode(activityId: String, bucket: ULong): String {
        // The same seed, activity and bucket always give the same code, so with buckets from
        // CoreFunctions.bucket the code changes every 900 seconds.
        val mac = CoreCrypto.hmac(selfKey("gather/checkin-code"), CoreCrypto.lp(activityId, bucket))
        // Each of the first 6 MAC bytes, taken unsigned, picks a character by its value mod 36;
        // for example, 200 gives index 20, which is U.
        return (0 until 6).joinToString("") { CODE_ALPHABET[(mac[it].toInt() and 0xff) % 36].toString() }
    }

    fun checkinProof(activityId: String, tokenHash: ByteArray) = sign(checkinProofMessage(activityId, tokenHash))

    /**
     * Inside the lp, method takes 4 bytes and signedAt and deviceSeq take 8 each; the result is
     * sealed under the check-in record key.
     */
    fun encryptCheckinRecord(activityId: String, method: Int, tokenHash: ByteArray, signedAt: Long, deviceSeq: ULong) =
        CoreCrypto.sealWithKey(selfKey("gather/checkin-record"), CoreCrypto.lp(activityId, method, tokenHash, signedAt, deviceSeq))

    /**
     * The signer field is this identity's own public key, so verifyFaceToFace checks the signature
     * against the key the credential names.
     */
    fun faceToFaceSign(peerPublicKey: ByteArray, nonce: ByteArray, signedAt: Long) =
        FaceToFaceCredentialOut(publicKey, peerPublicKey, nonce, sign(faceToFaceMessage(publicKey, peerPublicKey, nonce, signedAt)), signedAt)

    companion object {
        const val CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        // copyOf keeps later changes to the caller's array out of the identity.
        fun fromSecret(secret: ByteArray): IdentityCore =
            if (secret.size == 32) IdentityCore(secret.copyOf()) else throw CoreException.Identity("身份密钥须为 32 字节")

        fun fromMnemonic(words: String): IdentityCore {
            // Case and surrounding or repeated whitespace are ignored; an empty string splits into
            // one empty word and fails the count.
            val list = words.trim().lowercase().split(Regex("\\s+"))
            if (list.size != 24) throw CoreException.Identity("助记词须为 24 个词")
            val entropy = try {
                // Any exception from the word check becomes CoreException.Identity, and 24 valid
                // words give the 32 bytes fromSecret requires.
                MnemonicUtils.generateEntropy(list.joinToString(" "))
            } catch (e: Exception) {
                throw CoreException.Identity("助记词无效，请检查拼写")
            }
            return fromSecret(entropy)
        }

        // The fixed label as the first lp part keeps this message distinct from lp messages built
        // with other labels.
        fun checkinProofMessage(activityId: String, tokenHash: ByteArray) = CoreCrypto.lp("gather/checkin-proof", activityId, tokenHash)

        fun faceToFaceMessage(signer: ByteArray, peer: ByteArray, nonce: ByteArray, signedAt: Long) =
            CoreCrypto.lp("gather/face-to-face", signer, peer, nonce, signedAt)

        fun verifyFaceToFace(c: FaceToFaceCredentialOut) =
            CoreCrypto.verify(c.signerPublicKey, faceToFaceMessage(c.signerPublicKey, c.peerPublicKey, c.nonce, c.signedAt), c.signature)

        fun verifyCheckinProof(pub: ByteArray, activityId: String, tokenHash: ByteArray, proof: ByteArray) =
            CoreCrypto.verify(pub, checkinProofMessage(activityId, tokenHash), proof)
    }
}

/** Media keys, chunk plans, chunk AEAD, media refs and the small top-level functions. */
internal object CoreFunctions {
    const val VERSION = "0.1.0"
    const val BUCKET_SECONDS = 900L
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * floorDiv rounds toward negative infinity: 1799 gives 1, 1800 gives 2, and -1 gives -1, which
     * toULong turns into 2^64 - 1.
     */
    fun bucket(nowSecs: Long): ULong = Math.floorDiv(nowSecs, BUCKET_SECONDS).toULong()

    // Activity states: DRAFT 1, PUBLISHED 2, IMMINENT 3, ONGOING 4, REVIEW 5, ARCHIVED 6, CANCELLED 7.
    private val transitions = mapOf(1 to setOf(2, 7), 2 to setOf(3, 4, 7), 3 to setOf(4, 7), 4 to setOf(5, 7), 5 to setOf(6), 6 to emptySet(), 7 to emptySet())

    fun canTransition(from: Int, to: Int): Boolean {
        // Both states must be keys of the table: 1 to 2 is true, 5 to 7 is false, and 8 in either
        // position throws; states 6 and 7 allow no moves.
        val next = transitions[from] ?: throw CoreException.Invalid("未知活动状态 $from")
        if (to !in transitions) throw CoreException.Invalid("未知活动状态 $to")
        return to in next
    }

    /**
     * SHA-256 over lp(label, activity, code), so the same activity and code always give the same
     * 32-byte hash.
     */
    fun checkinTokenHash(activityId: String, code: String) = CoreCrypto.sha256(CoreCrypto.lp("gather/checkin-token", activityId, code))

    // Check-in QR / deep link: gather://checkin?activity=<id>&code=<code>&bucket=<index>
    fun checkinQrPayload(activityId: String, code: String, bucket: ULong) =
        "gather://checkin?activity=${enc(activityId)}&code=${enc(code)}&bucket=$bucket"

    fun checkinParseQr(payload: String): CheckInQrPayload? {
        val q = query(payload, "checkin") ?: return null
        val activityId = q["activity"]?.takeIf { it.isNotBlank() } ?: return null
        // The code must be exactly 6 characters from the uppercase alphabet checkinCode draws
        // from, so lowercase text is rejected.
        val code = q["code"]?.takeIf { it.length == 6 && it.all { c -> c in IdentityCore.CODE_ALPHABET } } ?: return null
        // A negative or non-numeric bucket gives null.
        val bucket = q["bucket"]?.toULongOrNull() ?: return null
        return CheckInQrPayload(activityId, code, bucket)
    }

    // Personal QR: gather://user?id=<userId>&pk=<64 hex digits of the Ed25519 public key>
    fun identityQrPayload(userId: String, publicKey: ByteArray): String {
        if (userId.isBlank()) throw CoreException.Invalid("用户 ID 为空")
        if (publicKey.size != 32) throw CoreException.Invalid("公钥长度无效")
        // pk is written as lowercase hex of exactly 32 bytes, the form parseUserQr requires.
        return "gather://user?id=${enc(userId)}&pk=${CoreCrypto.hex(publicKey)}"
    }

    fun parseUserQr(payload: String): UserQrPayload? {
        val q = query(payload, "user") ?: return null
        val userId = q["id"]?.takeIf { it.isNotBlank() } ?: return null
        // unhex accepts either case, and the key must decode to exactly 32 bytes, which is 64 hex
        // digits.
        val pk = q["pk"]?.let(CoreCrypto::unhex)?.takeIf { it.size == 32 } ?: return null
        return UserQrPayload(userId, pk)
    }

    /**
     * URLEncoder writes a space as +, which URLDecoder in query turns back into a space.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun query(payload: String, host: String): Map<String, String>? {
        // Trimmed text that fails URI parsing gives null rather than an exception.
        val uri = runCatching { URI(payload.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "gather" || uri.host != host) return null
        // Parts without = or with an empty name are dropped; values are decoded but names are not,
        // and toMap keeps the last value of a repeated name.
        return uri.rawQuery.orEmpty().split('&').mapNotNull { part ->
            val i = part.indexOf('=')
            if (i <= 0) null else part.substring(0, i) to URLDecoder.decode(part.substring(i + 1), "UTF-8")
        }.toMap()
    }

    fun mediaNewKey() = CoreCrypto.randomBytes(32)

    fun mediaChunkPlan(totalSize: ULong, chunkSize: ULong): List<MediaChunk> {
        // A zero chunk size would divide by zero in the count below.
        if (chunkSize == 0UL) throw CoreException.Media("分块大小不能为 0")
        // Ceiling division: a totalSize of 10 with a chunkSize of 4 gives 3 chunks, and a
        // totalSize of 0 gives an empty plan.
        val count = (totalSize + chunkSize - 1UL) / chunkSize
        return (0UL until count).map { i ->
            val plainOffset = i * chunkSize
            // Only the last chunk can be shorter: with 10 and 4 the lengths are 4, 4 and 2.
            val plainLen = minOf(chunkSize, totalSize - plainOffset)
            // Ciphertext chunks sit at i * (chunkSize + 16): for the same example, offsets 0, 20
            // and 40 with lengths 20, 20 and 18.
            MediaChunk(i, plainOffset, plainLen, i * (chunkSize + 16UL), plainLen + 16UL)
        }
    }

    // The nonce of chunk [index]: the first 12 bytes of HMAC(key, mediaId, index).
    private fun chunkNonce(key: ByteArray, mediaId: String, index: ULong) =
        CoreCrypto.hmac(key, CoreCrypto.lp("gather/media-nonce", mediaId, index)).copyOf(12)

    fun mediaChunk(encrypt: Boolean, key: ByteArray, mediaId: String, totalSize: ULong, index: ULong, input: ByteArray): ByteArray {
        // Checking the key length here makes a bad key a CoreException.Media instead of a
        // BouncyCastle exception.
        if (key.size != 32) throw CoreException.Media("媒体密钥须为 32 字节")
        // The AAD binds each chunk to its media id, total size and index, so a chunk moved to
        // another position or another file fails the tag.
        val aad = CoreCrypto.lp(mediaId, totalSize, index)
        // The nonce is recomputed from the key, media id and index, so only ciphertext needs
        // storing; a failed tag becomes CoreException.Media.
        return CoreCrypto.aead(encrypt, key, chunkNonce(key, mediaId, index), input, aad)
            ?: throw CoreException.Media("媒体分块校验失败")
    }

    // MediaRef JSON: {"version":1,"media_id","key_b64","mime","kind","size_bytes","chunk_size"}, sizes as strings.
    fun makeMediaRef(mediaId: String, key: ByteArray, mime: String, kind: Int, sizeBytes: ULong, chunkSize: ULong): String {
        if (key.size != 32) throw CoreException.Media("媒体密钥须为 32 字节")
        if (mediaId.isBlank()) throw CoreException.Media("媒体 ID 为空")
        return buildJsonObject {
            put("version", 1)
            put("media_id", mediaId)
            put("key_b64", Base64.getEncoder().encodeToString(key))
            put("mime", mime)
            put("kind", kind)
            // ULong.toString gives the unsigned decimal, so 2^64 - 1 is written as
            // 18446744073709551615.
            put("size_bytes", sizeBytes.toString())
            put("chunk_size", chunkSize.toString())
        }.toString()
    }

    fun parseMediaRef(text: String): String {
        // Anything that is not a JSON object, including arrays and unparsable text, becomes
        // CoreException.Codec; unknown keys are ignored.
        val o = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: throw CoreException.Codec("媒体引用不是 JSON 对象")
        fun field(name: String) = (o[name] as? JsonPrimitive)
        // A key_b64 that is not valid Base64 becomes null and fails the check below; its length is
        // checked later in makeMediaRef.
        val key = field("key_b64")?.contentOrNull?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        // content reads strings and bare numbers alike, so sizes may come either way; negative
        // values fail toULongOrNull.
        val size = field("size_bytes")?.content?.toULongOrNull()
        val chunk = field("chunk_size")?.content?.toULongOrNull()
        if (field("version")?.intOrNull != 1 || key == null || size == null || chunk == null) throw CoreException.Media("媒体引用无效")
        // Rebuilding through makeMediaRef produces the canonical form and reapplies its checks: a
        // missing media_id becomes empty and throws, and a missing kind becomes 0.
        return makeMediaRef(field("media_id")?.contentOrNull.orEmpty(), key, field("mime")?.contentOrNull.orEmpty(), field("kind")?.intOrNull ?: 0, size, chunk)
    }

    // Kind 1: the recipient is a user's Ed25519 identity key; kind 2: a raw X25519 device key.
    fun mediaSealRef(refJson: String, recipientPublicKey: ByteArray, kind: Int): ByteArray {
        val x = when (kind) {
            // Kind 1 converts the Ed25519 identity key to its X25519 form, which mediaOpenRef
            // reaches from the identity seed.
            1 -> CoreCrypto.xPublicFromEd(recipientPublicKey)
            2 -> recipientPublicKey.takeIf { it.size == 32 } ?: throw CoreException.Media("设备公钥长度无效")
            else -> throw CoreException.Media("未知接收方类型 $kind")
        }
        // The ref is validated and made canonical before sealing, so invalid JSON throws instead
        // of being sealed.
        return CoreCrypto.sealTo(x, parseMediaRef(refJson).toByteArray(), "gather/media-ref")
    }

    fun mediaOpenRef(sealed: ByteArray, secret: ByteArray, kind: Int): String {
        // Both kinds take a 32-byte secret: the identity seed for kind 1, and the X25519 secret
        // itself for kind 2.
        if (secret.size != 32) throw CoreException.Media("密钥长度无效")
        val x = when (kind) {
            // The seed's X25519 secret pairs with xPublicFromEd of the seed's Ed25519 public key,
            // the key that kind 1 seals to.
            1 -> CoreCrypto.xSecret(secret)
            2 -> secret
            else -> throw CoreException.Media("未知接收方类型 $kind")
        }
        // A short blob or a tag failure gives null here, which is reported as CoreException.Media.
        return CoreCrypto.openSealed(x, sealed, "gather/media-ref")?.toString(Charsets.UTF_8)
            ?: throw CoreException.Media("媒体引用无法打开")
    }

    // The RPC codec. The protobuf schemas are not in the repository, so a body carries the
    // method's JSON text as UTF-8 (the stub server reads and writes the same); an empty body is {}.
    fun rpcEncode(method: String, text: String): ByteArray {
        if (method.isBlank()) throw CoreException.Codec("RPC 方法为空")
        // Only a JSON object passes; arrays, scalars and unparsable text throw
        // CoreException.Codec, and valid text is returned as its UTF-8 bytes unchanged.
        if (runCatching { json.parseToJsonElement(text) as JsonObject }.isFailure) throw CoreException.Codec("$method 请求不是 JSON 对象")
        return text.toByteArray()
    }

    fun rpcDecode(method: String, bytes: ByteArray): String {
        // An empty body returns {} without being parsed.
        if (bytes.isEmpty()) return "{}"
        // Malformed UTF-8 becomes replacement characters here, before the JSON check.
        val text = bytes.toString(Charsets.UTF_8)
        if (runCatching { json.parseToJsonElement(text) as JsonObject }.isFailure) throw CoreException.Codec("$method 响应不是 JSON 对象")
        return text
    }
}
