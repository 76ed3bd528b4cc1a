/*
 * Stands in for the native gather_core library by serving every call on the binding interfaces
 * through one reflection proxy. invoke answers Object methods, checksums and the contract version
 * itself, then strips the symbol prefix, runs the matching entry of functions, and turns
 * exceptions into the call status the bindings read. Kotlin objects cross as made-up pointer
 * handles counted in handles, and byte buffers as JNA Memory held in buffers, each entry staying
 * until its matching release or free. The SecureStore lives on the caller's side and is reached
 * only through the vtable that init_callback_vtable_securestore stores.
 */
package dev.gather.core

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Receives the proxy's raw argument array, with the call status, when there is one, as its last
 * element.
 */
private typealias CoreFn = (Array<out Any?>) -> Any?

/**
 * gather_core written in Kotlin for the JVM. `UniffiLib.INSTANCE` loads it where it would load the
 * native library: [load] answers `UniffiLib` and `IntegrityCheckingUniffiLib` with the FFI functions
 * below, in the native library's conventions (object handles, RustBuffers in JNA memory, call
 * status with a serialized CoreError, the SecureStore vtable). Only the functions the program
 * reaches are here; any other symbol fails like a missing native symbol.
 */
internal object JvmGatherCore : InvocationHandler {
    // Returned unchanged for the contract-version query.
    const val CONTRACT_VERSION = 29

    // The library name is ignored; one handler serves whichever interface class it is asked for.
    fun <T> load(@Suppress("UNUSED_PARAMETER") name: String, lib: Class<T>): T =
        lib.cast(Proxy.newProxyInstance(lib.classLoader, arrayOf(lib), this))

    // Object methods, checksums and the contract version are answered before the map lookup, so
    // none of them needs an entry in functions.
    override fun invoke(proxy: Any, m: Method, args: Array<out Any?>?): Any? {
        // A method with no parameters arrives with null args.
        val a = args ?: emptyArray()
        when {
            // equals and hashCode go by proxy identity; any other Object method, toString
            // included, returns a fixed name.
            m.declaringClass == Any::class.java -> return when (m.name) {
                "equals" -> proxy === a[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "gather_core (JVM)"
            }
            // Checksum queries go to uniffiChecksum with the full method name.
            m.name.startsWith("uniffi_gather_core_checksum_") -> return uniffiChecksum(m.name)
            m.name == "ffi_gather_core_uniffi_contract_version" -> return CONTRACT_VERSION
        }
        // Both prefixes are removed, so uniffi_gather_core_fn_method_identity_uuid looks up
        // method_identity_uuid and ffi_gather_core_rustbuffer_alloc looks up rustbuffer_alloc; an
        // unknown name throws UnsatisfiedLinkError, as a missing native symbol would.
        val f = functions[m.name.removePrefix("uniffi_gather_core_fn_").removePrefix("ffi_gather_core_")]
            ?: throw UnsatisfiedLinkError("Error looking up function '${m.name}': not in gather_core")
        // Taken from the last argument only when it has the status type; the catch branches write
        // into it.
        val status = a.lastOrNull() as? UniffiRustCallStatus
        // Only Exception subclasses are caught; an Error thrown by a function propagates out of
        // invoke.
        return try {
            f(a)
        } catch (e: CoreException) {
            // A CoreException becomes code 1 with the serialized CoreError, and the call returns a
            // zero of its declared type.
            status!!.code = 1
            status.error_buf = FfiConverterTypeCoreError.lower(e)
            zero(m.returnType)
        } catch (e: Exception) {
            // A failure with no declared error: the native side's panic, with its message.
            status!!.code = 2
            // Any other exception becomes code 2 carrying its string, including the
            // IllegalStateException from a bad handle or an unregistered vtable.
            status.error_buf = FfiConverterString.lower(e.toString())
            zero(m.returnType)
        }
    }

    // Placeholder results for failed calls: primitive zeros, an empty RustBuffer by value, and
    // null for anything else, such as a Pointer.
    private fun zero(type: Class<*>): Any? = when (type) {
        java.lang.Long.TYPE -> 0L
        Integer.TYPE -> 0
        java.lang.Byte.TYPE -> 0.toByte()
        java.lang.Short.TYPE -> 0.toShort()
        RustBuffer.ByValue::class.java -> RustBuffer.ByValue()
        else -> null
    }

    // ── RustBuffers: JNA memory, kept reachable until freed ──
    private val buffers = ConcurrentHashMap<Long, Memory>()

    private fun alloc(size: Long): RustBuffer.ByValue {
        // At least one byte is allocated, so a zero-length buffer still gets a real address;
        // length and capacity both equal size, and the Memory is registered under its address so
        // free can find it.
        val mem = Memory(maxOf(size, 1L))
        buffers[Pointer.nativeValue(mem)] = mem
        return RustBuffer.create(size.toULong(), size.toULong(), mem)
    }

    private fun free(buf: RustBuffer.ByValue) {
        // A null data pointer or an address not in buffers does nothing; otherwise the entry is
        // removed and its Memory closed.
        buf.data?.let { buffers.remove(Pointer.nativeValue(it))?.close() }
    }

    // ── Object handles, counted like an Arc: each clone adds one, each method call and free takes one ──
    private class Handle(val obj: Any) {
        /**
         * Starts at one, the reference the new handle itself stands for.
         */
        val refs = AtomicInteger(1)
    }

    // Keyed by pointer value; nextHandle only grows, so a released value is not handed out again.
    private val handles = ConcurrentHashMap<Long, Handle>()
    private val nextHandle = AtomicLong(1)

    private fun handle(obj: Any): Pointer {
        // Values rise in steps of eight: the first handle is 8, the next 16, then 24.
        val h = nextHandle.getAndIncrement() * 8
        handles[h] = Handle(obj)
        return Pointer(h)
    }

    // An unknown or already released handle throws IllegalStateException, which invoke reports as
    // code 2.
    private fun entry(p: Any?) = handles[Pointer.nativeValue(p as Pointer)] ?: throw IllegalStateException("invalid handle")

    private fun release(p: Any?) {
        // The entry is dropped when the count reaches zero, after which entry() rejects that
        // pointer.
        if (entry(p).refs.decrementAndGet() == 0) handles.remove(Pointer.nativeValue(p as Pointer))
    }

    // Takes the object behind a handle the caller gave up (a method's receiver, an object argument).
    @Suppress("UNCHECKED_CAST")
    private fun <T> take(p: Any?): T = (entry(p).obj as T).also { release(p) }

    // Adds one reference and returns the same pointer, so the clone and the original share one
    // entry.
    private fun clone(p: Any?): Pointer = (p as Pointer).also { entry(it).refs.incrementAndGet() }

    // ── SecureStore: a foreign object reached through the registered vtable ──
    private var secureStoreVTable: UniffiVTableCallbackInterfaceSecureStore? = null

    // save, load, delete, load again, then the foreign object is dropped.
    private fun probeSecureStore(handle: Long): Boolean {
        // init_callback_vtable_securestore must have run first.
        val vt = secureStoreVTable ?: throw IllegalStateException("SecureStore vtable not registered")
        // Turns a failed callback status into an exception, which propagates to invoke.
        fun check(status: UniffiRustCallStatus) = uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        fun load(key: String): ByteArray? {
            val out = RustBuffer()
            // A fresh status per callback, so an earlier result cannot affect this check.
            val status = UniffiRustCallStatus()
            vt.load!!.callback(handle, FfiConverterString.lower(key), out, status)
            check(status)
            // The callback fills out; it is rebuilt as a by-value buffer so the optional byte
            // array can be lifted.
            return FfiConverterOptionalByteArray.lift(RustBuffer.create(out.capacity.toULong(), out.len.toULong(), out.data))
        }
        try {
            // A random key and value make a clash with an existing entry, or a pass on stale data,
            // unlikely.
            val key = "gather.probe.${CoreCrypto.hex(CoreCrypto.randomBytes(4))}"
            val value = CoreCrypto.randomBytes(32)
            // Every callback status is checked before the next step, so a failed save or delete
            // ends the probe with an exception instead of false.
            UniffiRustCallStatus().also { vt.save!!.callback(handle, FfiConverterString.lower(key), FfiConverterByteArray.lower(value), Memory(8), it); check(it) }
            val loaded = load(key)
            UniffiRustCallStatus().also { vt.delete!!.callback(handle, FfiConverterString.lower(key), Memory(8), it); check(it) }
            // True only when the loaded value matches and a second load after delete finds
            // nothing.
            return loaded != null && loaded.contentEquals(value) && load(key) == null
        } finally {
            // The foreign object is freed even when a step throws, so the handle passed in is used
            // up by this call.
            vt.uniffiFree!!.callback(handle)
        }
    }

    // ── Argument and result helpers ──
    private fun <T> FfiConverter<T, RustBuffer.ByValue>.arg(x: Any?): T = lift(x as RustBuffer.ByValue)
    private fun str(x: Any?) = FfiConverterString.arg(x)
    private fun bytes(x: Any?) = FfiConverterByteArray.arg(x)
    private fun bool(b: Boolean) = FfiConverterBoolean.lower(b)
    // Reinterprets the bits of a Long as unsigned, so -1L becomes 18446744073709551615.
    private fun ulong(x: Any?) = (x as Long).toULong()
    // Both go through take, so each object argument uses up one reference of its handle; a
    // constructor given an identity and a store consumes one of each, and a handle that must
    // outlive the call needs a clone beforehand.
    private fun id(x: Any?): IdentityCore = take(x)
    private fun store(x: Any?): StoreCore = take(x)

    // Keys are the stripped symbol names. For methods a[0] is the receiver handle and is taken, so
    // every method call uses up one reference; Boolean arguments arrive as bytes, nonzero meaning
    // true. Some entries drop part of the result: method_checkinengine_current_bucket computes the
    // bucket without using the engine, and method_mlsgroup_decrypt returns only the plaintext, not
    // the sender. Each of the six object types also gets clone_ and free_ entries, appended after
    // the main map.
    private val functions: Map<String, CoreFn> = mapOf<String, CoreFn>(
        "rustbuffer_alloc" to { a -> alloc(a[0] as Long) },
        "rustbuffer_free" to { a -> free(a[0] as RustBuffer.ByValue) },
        "init_callback_vtable_securestore" to { a -> secureStoreVTable = a[0] as UniffiVTableCallbackInterfaceSecureStore },

        // Identity
        "constructor_identity_generate" to { _ -> handle(IdentityCore(CoreCrypto.randomBytes(32))) },
        "constructor_identity_from_secret" to { a -> handle(IdentityCore.fromSecret(bytes(a[0]))) },
        "constructor_identity_from_mnemonic" to { a -> handle(IdentityCore.fromMnemonic(str(a[0]))) },
        "method_identity_export_secret" to { a -> FfiConverterByteArray.lower(id(a[0]).seed.copyOf()) },
        "method_identity_mnemonic" to { a -> FfiConverterString.lower(id(a[0]).mnemonic()) },
        "method_identity_public_key_hex" to { a -> FfiConverterString.lower(id(a[0]).publicKeyHex()) },
        "method_identity_uuid" to { a -> FfiConverterString.lower(id(a[0]).uuid()) },
        "method_identity_sign_request" to { a -> FfiConverterString.lower(id(a[0]).signRequest(str(a[1]), a[2] as Long, bytes(a[3]))) },
        "method_identity_profile_encrypt_phone" to { a -> FfiConverterByteArray.lower(id(a[0]).encryptPhone(str(a[1]))) },
        "method_identity_profile_decrypt_phone" to { a -> FfiConverterString.lower(id(a[0]).decryptPhone(bytes(a[1]))) },

        // NativeStore
        "constructor_nativestore_open" to { a -> handle(StoreCore.open(str(a[0]), bytes(a[1]))) },
        "method_nativestore_kv_get" to { a -> FfiConverterOptionalByteArray.lower(store(a[0]).kvGet(str(a[1]))) },
        "method_nativestore_kv_put" to { a -> store(a[0]).kvPut(str(a[1]), bytes(a[2])) },
        "method_nativestore_kv_delete" to { a -> store(a[0]).kvDelete(str(a[1])) },
        "method_nativestore_save_credential" to { a -> store(a[0]).saveCredential(str(a[1]), FfiConverterTypeCredentialRecord.arg(a[2])) },
        "method_nativestore_load_credentials" to { a -> FfiConverterSequenceTypeCredentialRecord.lower(store(a[0]).loadCredentials(str(a[1]))) },
        "method_nativestore_save_group_state" to { a -> store(a[0]).saveGroupState(bytes(a[1]), bytes(a[2])) },
        "method_nativestore_load_group_state" to { a -> FfiConverterOptionalByteArray.lower(store(a[0]).loadGroupState(bytes(a[1]))) },
        "method_nativestore_clear_discussion_state" to { a -> store(a[0]).clearDiscussionState() },

        // CheckInEngine
        "constructor_checkinengine_open" to { a -> handle(CheckInCore(id(a[0]), store(a[1]), str(a[2]), a[3] != 0.toByte())) },
        "method_checkinengine_current_bucket" to { a -> take<CheckInCore>(a[0]).let { CoreFunctions.bucket(a[1] as Long).toLong() } },
        "method_checkinengine_organizer_code" to { a -> FfiConverterString.lower(take<CheckInCore>(a[0]).organizerCode(ulong(a[1]))) },
        "method_checkinengine_prepare_publish" to { a -> FfiConverterTypeCheckInCodeOut.lower(take<CheckInCore>(a[0]).preparePublish(ulong(a[1]))) },
        "method_checkinengine_prepare_check_in" to { a -> FfiConverterTypeCheckInDraft.lower(take<CheckInCore>(a[0]).prepareCheckIn(str(a[1]), ulong(a[2]), a[3] as Long)) },
        "method_checkinengine_save_draft" to { a -> bool(take<CheckInCore>(a[0]).saveDraft(FfiConverterTypeCheckInDraft.arg(a[1]))) },
        "method_checkinengine_mark_synced" to { a -> take<CheckInCore>(a[0]).markSynced() },
        "method_checkinengine_check_ins" to { a -> FfiConverterSequenceTypeCheckInRecord.lower(take<CheckInCore>(a[0]).checkIns()) },
        "method_checkinengine_own_public_key" to { a -> FfiConverterByteArray.lower(take<CheckInCore>(a[0]).ownPublicKey()) },
        "method_checkinengine_status" to { a -> FfiConverterTypeCheckInStatus.lower(take<CheckInCore>(a[0]).status(a[1] != 0.toByte())) },
        "method_checkinengine_check_in_qr" to { a -> FfiConverterTypeCheckInQr.lower(take<CheckInCore>(a[0]).checkInQr(a[1] as Long)) },
        "method_checkinengine_save_peer" to { a -> bool(take<CheckInCore>(a[0]).savePeer(bytes(a[1]), bytes(a[2]), a[3] as Long, ulong(a[4]))) },
        "method_checkinengine_peers" to { a -> FfiConverterSequenceTypeCredentialRecord.lower(take<CheckInCore>(a[0]).peers()) },
        "method_checkinengine_enqueue_check_in" to { a -> take<CheckInCore>(a[0]).enqueue("CreateCheckIn", bytes(a[1])) },
        "method_checkinengine_enqueue_publish" to { a -> take<CheckInCore>(a[0]).enqueue("PublishCheckInCodes", bytes(a[1])) },
        "method_checkinengine_pending_outbox" to { a -> FfiConverterSequenceTypeOutboxOpRecord.lower(take<CheckInCore>(a[0]).pendingOutbox()) },
        "method_checkinengine_mark_outbox_done" to { a -> take<CheckInCore>(a[0]).markOutboxDone(a[1] as Long) },

        // ConnectionEngine
        "constructor_connectionengine_open" to { a -> handle(ConnectionCore(id(a[0]), store(a[1]), str(a[2]))) },
        "method_connectionengine_prepare_face_to_face_request" to { a ->
            FfiConverterTypeConnectionPut.lower(take<ConnectionCore>(a[0]).prepareFaceToFace(str(a[1]), bytes(a[2]), str(a[3]), a[4] as Long))
        },
        "method_connectionengine_prepare_co_presence_request" to { a ->
            FfiConverterTypeConnectionPut.lower(take<ConnectionCore>(a[0]).prepareCoPresence(str(a[1]), bytes(a[2]), str(a[3]), bytes(a[4]), bytes(a[5]), str(a[6]), a[7] as Long))
        },
        "method_connectionengine_put_remote" to { a ->
            FfiConverterTypeConnectionRecordOut.lower(take<ConnectionCore>(a[0]).putRemote(str(a[1]), str(a[2]), bytes(a[3]), bytes(a[4]), a[5] as Long))
        },
        "method_connectionengine_verify_incoming" to { a -> bool(take<ConnectionCore>(a[0]).verifyIncoming(bytes(a[1]), FfiConverterTypeConnectionRecordOut.arg(a[2]))) },
        "method_connectionengine_verify_incoming_face_to_face" to { a ->
            bool(take<ConnectionCore>(a[0]).verifyIncomingFaceToFace(bytes(a[1]), FfiConverterTypeConnectionRecordOut.arg(a[2])))
        },
        "method_connectionengine_accept" to { a ->
            FfiConverterTypeConnectionPut.lower(take<ConnectionCore>(a[0]).accept(str(a[1]), bytes(a[2]), FfiConverterTypeConnectionRecordOut.arg(a[3]), a[4] as Long))
        },
        "method_connectionengine_promote_mutual" to { a -> FfiConverterSequenceTypeConnectionPut.lower(take<ConnectionCore>(a[0]).promoteMutual(a[1] as Long)) },
        "method_connectionengine_grant_phone" to { a ->
            FfiConverterTypeConnectionPut.lower(take<ConnectionCore>(a[0]).grantPhone(str(a[1]), bytes(a[2]), FfiConverterTypeConnectionRecordOut.arg(a[3]), str(a[4]), a[5] as Long))
        },
        "method_connectionengine_revoke_phone" to { a ->
            FfiConverterTypeConnectionPut.lower(take<ConnectionCore>(a[0]).revokePhone(str(a[1]), bytes(a[2]), FfiConverterTypeConnectionRecordOut.arg(a[3]), a[4] as Long))
        },
        "method_connectionengine_auto_grant_phone" to { a -> FfiConverterSequenceTypeConnectionPut.lower(take<ConnectionCore>(a[0]).autoGrantPhone(str(a[1]), a[2] as Long)) },
        "method_connectionengine_enqueue" to { a -> take<ConnectionCore>(a[0]).enqueue(FfiConverterTypeConnectionPut.arg(a[1]), a[2] as Long) },
        "method_connectionengine_mark_sent" to { a -> take<ConnectionCore>(a[0]).markSent(a[1] as Long) },
        "method_connectionengine_mark_attempt" to { a -> take<ConnectionCore>(a[0]).markAttempt(a[1] as Long) },
        "method_connectionengine_pending_outbox" to { a -> FfiConverterSequenceTypeConnectionOutboxRecord.lower(take<ConnectionCore>(a[0]).pendingOutbox()) },
        "method_connectionengine_sync_cursor" to { a -> take<ConnectionCore>(a[0]).syncCursor() },
        "method_connectionengine_set_sync_cursor" to { a -> take<ConnectionCore>(a[0]).setSyncCursor(a[1] as Long) },
        "method_connectionengine_records" to { a -> FfiConverterSequenceTypeConnectionRecordOut.lower(take<ConnectionCore>(a[0]).records()) },
        "method_connectionengine_views" to { a -> FfiConverterSequenceTypeConnectionViewOut.lower(take<ConnectionCore>(a[0]).views()) },

        // DiscussionEngine
        "constructor_discussionengine_open" to { a -> handle(DiscussionCore(id(a[0]), str(a[1]), str(a[2]), store(a[3]), a[4] != 0.toByte())) },
        "method_discussionengine_status" to { a -> FfiConverterTypeDiscussionStatus.lower(take<DiscussionCore>(a[0]).status()) },
        "method_discussionengine_bootstrap" to { a -> FfiConverterSequenceTypeDiscussionOutbound.lower(take<DiscussionCore>(a[0]).bootstrap()) },
        "method_discussionengine_receive" to { a ->
            FfiConverterTypeDiscussionInbound.lower(take<DiscussionCore>(a[0]).receive(bytes(a[1]), bytes(a[2]), a[3] as Long))
        },
        "method_discussionengine_send_text" to { a -> FfiConverterTypeDiscussionOutbound.lower(take<DiscussionCore>(a[0]).send(str(a[1]), emptyList())) },
        "method_discussionengine_send_media" to { a ->
            FfiConverterTypeDiscussionOutbound.lower(take<DiscussionCore>(a[0]).send(str(a[1]), FfiConverterSequenceTypeDiscussionMedia.arg(a[2])))
        },
        "method_discussionengine_own_public_key" to { a -> FfiConverterByteArray.lower(take<DiscussionCore>(a[0]).ownPublicKey()) },
        "method_discussionengine_reset" to { a -> take<DiscussionCore>(a[0]).reset() },

        // MlsGroup
        "constructor_mlsgroup_create" to { a -> handle(MlsCore.create(bytes(a[0]), id(a[1]))) },
        "constructor_mlsgroup_new_member" to { a -> handle(MlsCore.newMember(id(a[0]))) },
        "method_mlsgroup_export_key_package" to { a -> FfiConverterByteArray.lower(take<MlsCore>(a[0]).exportKeyPackage()) },
        "method_mlsgroup_invite_member" to { a -> FfiConverterTypeInviteOutput.lower(take<MlsCore>(a[0]).inviteMember(bytes(a[1]))) },
        "method_mlsgroup_join_group" to { a -> take<MlsCore>(a[0]).joinGroup(bytes(a[1])) },
        "method_mlsgroup_encrypt" to { a -> FfiConverterByteArray.lower(take<MlsCore>(a[0]).encrypt(bytes(a[1]))) },
        "method_mlsgroup_decrypt" to { a -> FfiConverterByteArray.lower(take<MlsCore>(a[0]).decrypt(bytes(a[1])).second) },
        "method_mlsgroup_is_active" to { a -> bool(take<MlsCore>(a[0]).isActive) },

        // Top-level functions
        "func_core_version" to { _ -> FfiConverterString.lower(CoreFunctions.VERSION) },
        "func_can_transition" to { a -> bool(CoreFunctions.canTransition(a[0] as Int, a[1] as Int)) },
        "func_checkin_bucket" to { a -> CoreFunctions.bucket(a[0] as Long).toLong() },
        "func_checkin_parse_qr" to { a -> FfiConverterOptionalTypeCheckInQrPayload.lower(CoreFunctions.checkinParseQr(str(a[0]))) },
        "func_identity_qr_payload" to { a -> FfiConverterString.lower(CoreFunctions.identityQrPayload(str(a[0]), bytes(a[1]))) },
        "func_parse_user_qr" to { a -> FfiConverterOptionalTypeUserQrPayload.lower(CoreFunctions.parseUserQr(str(a[0]))) },
        "func_media_new_key" to { _ -> FfiConverterByteArray.lower(CoreFunctions.mediaNewKey()) },
        "func_media_chunk_plan" to { a -> FfiConverterSequenceTypeMediaChunk.lower(CoreFunctions.mediaChunkPlan(ulong(a[0]), ulong(a[1]))) },
        "func_media_encrypt_chunk" to { a ->
            FfiConverterByteArray.lower(CoreFunctions.mediaChunk(true, bytes(a[0]), str(a[1]), ulong(a[2]), ulong(a[3]), bytes(a[4])))
        },
        "func_media_decrypt_chunk" to { a ->
            FfiConverterByteArray.lower(CoreFunctions.mediaChunk(false, bytes(a[0]), str(a[1]), ulong(a[2]), ulong(a[3]), bytes(a[4])))
        },
        "func_make_media_ref" to { a ->
            FfiConverterString.lower(CoreFunctions.makeMediaRef(str(a[0]), bytes(a[1]), str(a[2]), a[3] as Int, ulong(a[4]), ulong(a[5])))
        },
        "func_parse_media_ref" to { a -> FfiConverterString.lower(CoreFunctions.parseMediaRef(str(a[0]))) },
        "func_media_seal_ref" to { a -> FfiConverterByteArray.lower(CoreFunctions.mediaSealRef(str(a[0]), bytes(a[1]), a[2] as Int)) },
        "func_media_open_ref" to { a -> FfiConverterString.lower(CoreFunctions.mediaOpenRef(bytes(a[0]), bytes(a[1]), a[2] as Int)) },
        "func_rpc_encode" to { a -> FfiConverterByteArray.lower(CoreFunctions.rpcEncode(str(a[0]), str(a[1]))) },
        "func_rpc_decode" to { a -> FfiConverterString.lower(CoreFunctions.rpcDecode(str(a[0]), bytes(a[1]))) },
        "func_probe_secure_store" to { a -> bool(probeSecureStore(Pointer.nativeValue(a[0] as Pointer))) },
    ) + listOf("checkinengine", "connectionengine", "discussionengine", "identity", "mlsgroup", "nativestore").flatMap { obj ->
        listOf<Pair<String, CoreFn>>(
            "clone_$obj" to { a -> clone(a[0]) },
            "free_$obj" to { a -> release(a[0]) },
        )
    }
}
