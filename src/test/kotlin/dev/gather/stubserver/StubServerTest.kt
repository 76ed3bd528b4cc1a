/*
 * Talks to a running StubServer over HTTP with OkHttp, signing requests the way the app does. User
 * holds a fresh Ed25519 key and builds the four signature headers over the nonce, timestamp and
 * body. send and rpc build and execute requests. The tests cover a refused altered body, a join
 * application that only grants membership after an admin approves it, and a resumable media upload
 * with its offset headers, conflict, HEAD, completion and ranged download.
 */
package dev.gather.stubserver

import java.security.SecureRandom
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StubServerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, stopped in stop().
     */
    private val server = StubServer.start()
    private val http = OkHttpClient()

    @After
    fun stop() = server.stop()

    /** An identity as the app signs with it: Ed25519 over nonce, timestamp and body. */
    private class User {
        // Each User draws a new random key.
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        // Lowercase hex, two digits per byte.
        val publicHex: String = key.generatePublicKey().encoded.joinToString("") { "%02x".format(it) }

        fun headers(body: ByteArray, nonce: String = "n-1", timestamp: String = "1700000000"): Map<String, String> {
            // The same layout the app's Identity.signRequest signs: nonce, newline, timestamp,
            // newline, body.
            val message = "$nonce\n$timestamp\n".toByteArray() + body
            val signature = Ed25519Signer().run {
                init(true, key)
                update(message, 0, message.size)
                generateSignature()
            }
            return mapOf(
                "X-Gather-Public-Key" to publicHex,
                "X-Gather-Nonce" to nonce,
                "X-Gather-Timestamp" to timestamp,
                "X-Gather-Signature" to signature.joinToString("") { "%02x".format(it) },
            )
        }
    }

    /**
     * GET and HEAD go without a body, since OkHttp refuses a body for those methods; extra headers
     * come after the signature headers.
     */
    private fun send(method: String, url: String, body: ByteArray, headers: Map<String, String>, extra: Map<String, String> = emptyMap()): Response {
        val request = Request.Builder().url(url)
            .method(method, if (method == "GET" || method == "HEAD") null else body.toRequestBody())
        (headers + extra).forEach { (name, value) -> request.header(name, value) }
        // Runs synchronously; the caller must close the response, as text() and the use blocks do.
        return http.newCall(request.build()).execute()
    }

    /**
     * An RPC is a POST to base/rpc/method, signed over the same JSON bytes it sends.
     */
    private fun rpc(user: User, base: String, method: String, json: String): Response =
        send("POST", "$base/rpc/$method", json.toByteArray(), user.headers(json.toByteArray()))

    /**
     * Reads the body as a string and closes the response.
     */
    private fun Response.text() = use { it.body!!.string() }

    @Test
    fun signatureIsRefusedWhenTheBodyChanges() {
        val user = User()
        val body = """{"username":"tester","nickname":"测试","email":"t@example.invalid"}"""
        val signed = user.headers(body.toByteArray())
        val altered = body.replace("tester", "mallory")
        // The signature was made over the original body, so the changed body gets 401.
        assertEquals(401, send("POST", "${server.baseUrl}/rpc/RegisterProfile", altered.toByteArray(), signed).use { it.code })
        assertEquals(200, send("POST", "${server.baseUrl}/rpc/RegisterProfile", body.toByteArray(), signed).use { it.code })
    }

    @Test
    fun joinApplicationBecomesMembershipOnlyAfterApproval() {
        val user = User()
        val reading = server.endpoint("reading")
        rpc(user, reading, "ApplyToJoin", """{"serverId":"reading","message":"想加入"}""").use { assertEquals(200, it.code) }
        assertTrue(rpc(user, reading, "GetMembership", """{"serverId":"reading"}""").text().contains("MEMBERSHIP_STATE_PENDING"))
        // A pending applicant may not list members.
        assertEquals(403, rpc(user, reading, "ListMembers", """{"serverId":"reading"}""").use { it.code })

        // Admin endpoints are called with no signature headers.
        val applications = send("GET", "${server.baseUrl}/admin/s/reading/applications", ByteArray(0), emptyMap()).text()
        // Takes the first applicationId in the listing.
        val applicationId = Regex("\"applicationId\":\"([^\"]+)\"").find(applications)!!.groupValues[1]
        send("POST", "${server.baseUrl}/admin/s/reading/applications/$applicationId/approve", ByteArray(0), emptyMap()).use { assertEquals(200, it.code) }

        assertTrue(rpc(user, reading, "GetMembership", """{"serverId":"reading"}""").text().contains("MEMBERSHIP_STATE_ACTIVE"))
        assertTrue(rpc(user, reading, "GetJoinApplication", """{"serverId":"reading"}""").text().contains("STATUS_APPROVED"))
    }

    @Test
    fun mediaUploadResumesAtTheServerOffset() {
        val user = User()
        val hiking = server.endpoint("hiking")
        rpc(user, hiking, "JoinServer", """{"serverId":"hiking","inviteId":"hiking-welcome"}""").use { assertEquals(200, it.code) }
        // totalSize is sent as a JSON string.
        val create = """{"activityId":"act-hiking-1","kind":1,"mime":"image/webp","totalSize":"10","mediaId":"med-1"}""".toByteArray()
        val created = send("POST", "$hiking/media/uploads", create, user.headers(create)).text()
        val uploadUrl = "$hiking/media/uploads/" + Regex("\"uploadId\":\"([^\"]+)\"").find(created)!!.groupValues[1]
        val data = ByteArray(10) { it.toByte() }

        // Each PATCH states its starting offset in Upload-Offset and is signed over the chunk
        // bytes.
        fun patch(offset: Int, chunk: ByteArray) =
            send("PATCH", uploadUrl, chunk, user.headers(chunk), mapOf("Upload-Offset" to "$offset"))

        // After the first 4 bytes the server reports offset 4.
        patch(0, data.copyOfRange(0, 4)).use { assertEquals("4", it.header("Upload-Offset")) }
        // A resend from a stale offset is refused with the offset the server holds.
        patch(0, data.copyOfRange(0, 4)).use {
            // Sending offset 0 again gets 409, with the header still at 4, so the client knows
            // where to resume.
            assertEquals(409, it.code)
            assertEquals("4", it.header("Upload-Offset"))
        }
        // HEAD reports the held offset and the declared total of 10.
        send("HEAD", uploadUrl, ByteArray(0), user.headers(ByteArray(0))).use {
            assertEquals("4", it.header("Upload-Offset"))
            assertEquals("10", it.header("Upload-Length"))
        }
        patch(4, data.copyOfRange(4, 10)).use { assertEquals("10", it.header("Upload-Offset")) }
        assertTrue(send("POST", "$uploadUrl/complete", ByteArray(0), user.headers(ByteArray(0))).text().contains("\"mediaId\":\"med-1\""))

        // Range bytes=2-5 is inclusive, 4 bytes, answered with 206; copyOfRange(2, 6) has an
        // exclusive end, so it takes the same 4 bytes.
        send("GET", "$hiking/media/med-1", ByteArray(0), user.headers(ByteArray(0)), mapOf("Range" to "bytes=2-5")).use {
            assertEquals(206, it.code)
            assertArrayEquals(data.copyOfRange(2, 6), it.body!!.bytes())
        }
    }
}
