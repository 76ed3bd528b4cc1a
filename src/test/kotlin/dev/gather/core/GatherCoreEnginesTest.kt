/*
 * Runs an organizer and a member through the check-in, connection and discussion engines, each
 * side with its own in-memory NativeStore. Outputs from one side are handed to the other by hand.
 * The check-in section yields the token hash and proofs that the co-presence friend request then
 * carries. The discussion section relays frames through a shared list that each side replays in
 * full on every poll. Replies made while replaying are appended back to that list.
 */
package dev.gather.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GatherCoreEnginesTest {
    /**
     * One relayed discussion frame: its bytes, the sender's public key and a send time.
     */
    private class Frame(val bytes: ByteArray, val sender: ByteArray, val sentAt: Long)

    /**
     * Turns each pair of hex digits into one byte, e.g. "0aff" becomes 10 and -1.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun twoIdentitiesCheckInBecomeFriendsAndTalk() {
        // A fixed time keeps the check-in bucket the same on every run.
        val now = 1_700_000_123L
        val organizer = Identity.generate()
        val member = Identity.generate()
        val oPk = unhex(organizer.publicKeyHex())
        val mPk = unhex(member.publicKeyHex())
        // Separate stores under different keys keep the two sides' state apart.
        val oStore = NativeStore.open(":memory:", "k1".toByteArray())
        val mStore = NativeStore.open(":memory:", "k2".toByteArray())

        // Check-in: the member's token hash for the organizer's code is the one the organizer publishes.
        val oCheckin = CheckInEngine.open(organizer, oStore, "act-1", true)
        // The two opens differ only in their identity, store and the last flag.
        val mCheckin = CheckInEngine.open(member, mStore, "act-1", false)
        val bucket = mCheckin.currentBucket(now)
        // The engine's bucket for a time matches the free checkinBucket function.
        assertEquals(checkinBucket(now), bucket)
        val code = oCheckin.organizerCode(bucket)
        val published = oCheckin.preparePublish(bucket)
        assertEquals(CheckInStatus.NOT_CHECKED_IN, mCheckin.status(false))
        val draft = mCheckin.prepareCheckIn(code, bucket, now)
        // Both sides derive the same token hash from the code and bucket.
        assertArrayEquals(published.tokenHash, draft.tokenHash)
        assertTrue(mCheckin.saveDraft(draft))
        // Saving the same draft again returns false.
        assertFalse(mCheckin.saveDraft(draft))
        assertEquals(CheckInStatus.CHECKED_IN, mCheckin.status(false))
        // The member's own check-in QR carries the same activity, code and bucket, so it can pass
        // the code on.
        val relay = checkinParseQr(mCheckin.checkInQr(now).payload)!!
        assertEquals(Triple("act-1", code, bucket), Triple(relay.activityId, relay.code, relay.bucket))
        val oDraft = oCheckin.prepareCheckIn(code, bucket, now)
        oCheckin.saveDraft(oDraft)
        // A peer proof is refused when it is the member's own proof under the organizer's key; the
        // organizer's own proof, time and sequence are accepted next.
        assertFalse(mCheckin.savePeer(oPk, draft.proof, now, 1UL))
        assertTrue(mCheckin.savePeer(oPk, oDraft.proof, oDraft.signedAt, oDraft.deviceSeq))
        assertArrayEquals(oPk, mCheckin.peers().single().proverPublicKey)
        val queued = mCheckin.enqueueCheckIn("{}".toByteArray())
        mCheckin.markOutboxDone(queued)
        // Marking the only queued entry done leaves the outbox empty.
        assertTrue(mCheckin.pendingOutbox().isEmpty())

        // Friends: a co-presence request from the member, accepted by the organizer, phone granted.
        val mConn = ConnectionEngine.open(member, mStore, "u-m")
        val oConn = ConnectionEngine.open(organizer, oStore, "u-o")
        // The request carries the member's token hash and the organizer's proof from the check-in
        // above.
        val request = mConn.prepareCoPresenceRequest("u-o", oPk, "act-1", draft.tokenHash, oDraft.proof, "聚会 · 同场", now)
        assertEquals("outgoing", mConn.views().single().status)
        // Each putRemote call here passes the sender's id, the receiver's id and the sender's key,
        // in that order.
        val incoming = oConn.putRemote("u-m", "u-o", mPk, request.ciphertext, now)
        assertEquals("incoming", oConn.views().single().status)
        assertTrue(oConn.verifyIncoming(mPk, incoming))
        // The incoming request verifies only against the member's key.
        assertFalse(oConn.verifyIncoming(oPk, incoming))
        val accepted = oConn.accept("u-m", mPk, incoming, now)
        mConn.putRemote("u-o", "u-m", oPk, accepted.ciphertext, now)
        val promoted = mConn.promoteMutual(now)
        assertEquals(1, promoted.size)
        // Promotion happens once; a second call finds nothing left to promote.
        assertTrue(mConn.promoteMutual(now).isEmpty())
        oConn.putRemote("u-m", "u-o", mPk, promoted.single().ciphertext, now)
        assertEquals("friend", mConn.views().single().status)
        assertEquals("friend", oConn.views().single().status)
        // One grant is produced, for the single friend.
        val grants = oConn.autoGrantPhone("+8613900000000", now)
        mConn.putRemote("u-o", "u-m", oPk, grants.single().ciphertext, now + 1)
        assertEquals("+8613900000000", mConn.views().single().peerPhone)
        val revoked = oConn.revokePhone("u-m", mPk, oConn.views().single().myRecord!!, now + 2)
        mConn.putRemote("u-o", "u-m", oPk, revoked.ciphertext, now + 2)
        // After the revocation the member sees an empty phone.
        assertEquals("", mConn.views().single().peerPhone)
        // Once revoked, no new automatic grant is made.
        assertTrue(oConn.autoGrantPhone("+8613900000000", now + 3).isEmpty())

        // Discussion: frames pass through one shared thread; each side replays the whole thread.
        val thread = mutableListOf<Frame>()
        val oTalk = DiscussionEngine.open(organizer, "srv-1", "t:act-1", oStore, true)
        val mTalk = DiscussionEngine.open(member, "srv-1", "t:act-1", mStore, false)
        // Bumped for every appended frame, so send times strictly increase.
        var clock = now
        fun append(out: List<DiscussionOutbound>, sender: ByteArray) = out.forEach { thread.add(Frame(it.frame, sender, ++clock)) }
        fun poll(engine: DiscussionEngine, pk: ByteArray): List<DiscussionMessage> {
            val messages = mutableListOf<DiscussionMessage>()
            // Iterates over a copy, so frames appended during this pass are not replayed in it.
            for (frame in thread.toList()) {
                val inbound = engine.receive(frame.bytes, frame.sender, frame.sentAt)
                inbound.message?.let(messages::add)
                // Replies produced while replaying are recorded as sent by the polling side.
                append(inbound.outbound, pk)
            }
            return messages
        }
        // The member publishes its key package before the organizer has opened the discussion.
        append(mTalk.bootstrap(), mPk)
        assertEquals(DiscussionStatus.WAITING_INVITE, mTalk.status())
        // The organizer replays the member's key package before it bootstraps.
        poll(oTalk, oPk)
        append(oTalk.bootstrap(), oPk)
        assertEquals(DiscussionStatus.ACTIVE, oTalk.status())
        // A second organizer poll handles its own bootstrap frames, and only then can the member's
        // poll see the invite.
        poll(oTalk, oPk)
        poll(mTalk, mPk)
        assertEquals(DiscussionStatus.ACTIVE, mTalk.status())
        append(listOf(oTalk.sendText("大家好")), oPk)
        append(listOf(mTalk.sendMedia("", listOf(DiscussionMedia("med-1", "{\"version\":1}")))), mPk)
        val size = thread.size
        val seenByMember = poll(mTalk, mPk)
        val seenByOrganizer = poll(oTalk, oPk)
        // Replaying two ordinary messages produces no replies, so the thread does not grow.
        assertEquals(size, thread.size)
        assertEquals(listOf("大家好", ""), seenByMember.map { it.text })
        assertArrayEquals(oPk, seenByMember[0].senderPublicKey)
        // The organizer's replay includes its own text at index 0, so the member's media message
        // is at index 1.
        assertEquals("med-1", seenByOrganizer[1].media.single().mediaId)
        assertArrayEquals(mPk, seenByOrganizer[1].senderPublicKey)
        // After a restart the member's engine still reads the history from the store.
        val reopened = DiscussionEngine.open(member, "srv-1", "t:act-1", mStore, false)
        assertEquals(DiscussionStatus.ACTIVE, reopened.status())
        assertEquals(listOf("大家好", ""), poll(reopened, mPk).map { it.text })

        // A reset organizer re-creates the group: the member turns stale, resets and is invited again.
        oTalk.reset()
        append(oTalk.bootstrap(), oPk)
        poll(mTalk, mPk)
        assertEquals(DiscussionStatus.STALE, mTalk.status())
        mTalk.reset()
        append(mTalk.bootstrap(), mPk)
        poll(oTalk, oPk)
        poll(mTalk, mPk)
        assertEquals(DiscussionStatus.ACTIVE, mTalk.status())
        append(listOf(oTalk.sendText("重新开始")), oPk)
        // Polling replays the whole thread, so the newest message is the last one returned.
        assertEquals("重新开始", poll(mTalk, mPk).last().text)
    }
}
