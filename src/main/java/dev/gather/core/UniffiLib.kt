/*
 * Declares the JNA binding for the gather_core component. Object handles cross as Pointer, and
 * structured or variable-length data crosses as RustBuffer.ByValue. Scalars cross as Long, Int,
 * Short, Byte, Float or Double, and most functions end with a UniffiRustCallStatus out-parameter
 * that reports failure. The companion builds one shared instance lazily. It first loads a separate
 * IntegrityCheckingUniffiLib binding and runs the contract-version and checksum checks on it. It
 * then loads this interface and registers the secure-store callback interface with it. CLEANER is
 * an independent, lazily created UniffiCleaner.
 */
package dev.gather.core

import com.sun.jna.Library
import com.sun.jna.Pointer

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

internal interface UniffiLib : Library {
    /**
     * Both shared values sit in the companion object, so each initializer runs at most once and
     * every use of the interface sees the same binding and cleaner.
     */
    companion object {
        /**
         * The default lazy mode is synchronized, so concurrent first accesses run this block once
         * while the other callers wait. If the block throws, nothing is cached, and the next
         * access runs both loads and the checks again. The lambda's value is its last expression.
         * The integrity-checking binding from the first statement is therefore used only for the
         * checks and then dropped.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // gather_core is the JVM implementation in JvmGatherCore, loaded where the native
            // library would be. The contract version and checksums are verified once through a
            // separate binding before the main one is loaded.
            JvmGatherCore.load(findLibraryName(componentName = "gather_core"), IntegrityCheckingUniffiLib::class.java)
                .also { lib: IntegrityCheckingUniffiLib ->
                    uniffiCheckContractApiVersion(lib)
                    // This runs after the contract-version check, on the same binding. If either
                    // check throws, the exception leaves the initializer before the second load. A
                    // mismatched implementation is then never bound as UniffiLib, and INSTANCE
                    // stays uninitialized.
                    uniffiCheckApiChecksums(lib)
                }
            // This second load uses the same component name but is typed as UniffiLib, and its
            // result becomes INSTANCE. The also block registers the secure-store callback
            // interface before the lazy value is published. No caller can therefore obtain
            // INSTANCE before registration has run.
            JvmGatherCore.load(findLibraryName(componentName = "gather_core"), UniffiLib::class.java)
                .also { lib: UniffiLib ->
                    uniffiCallbackInterfaceSecureStore.register(lib)
                }
        }

        /**
         * Created on first access and independent of INSTANCE, so reading CLEANER neither loads
         * nor checks the component.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    // FFI functions
    fun uniffi_gather_core_fn_clone_checkinengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Seven object kinds are declared here: checkinengine, connectionengine, discussionengine,
     * identity, mlsgroup, nativestore and securestore. Each has a clone and a free entry that take
     * only the handle and the status. Under the UniFFI handle convention, free releases the object
     * behind the pointer, so that pointer must not be passed anywhere afterwards. Clone yields a
     * separate handle that needs its own free.
     */
    fun uniffi_gather_core_fn_free_checkinengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes identity and store as raw handles and returns a new engine handle. isOrganizer crosses
     * as a Byte because booleans in this binding are declared as Byte, both as arguments and as
     * returns.
     */
    fun uniffi_gather_core_fn_constructor_checkinengine_open(`identity`: Pointer,`store`: Pointer,`activityId`: RustBuffer.ByValue,`isOrganizer`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * The current time enters as nowSecs, a Long supplied by the caller, so tests can pass fixed
     * values. The result comes back as a RustBuffer that the caller's converter must read.
     */
    fun uniffi_gather_core_fn_method_checkinengine_check_in_qr(`ptr`: Pointer,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_checkinengine_check_ins(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns a bucket as a Long computed from nowSecs. organizer_code, prepare_check_in and
     * prepare_publish each take a bucket Long, and nothing in these declarations limits its range.
     */
    fun uniffi_gather_core_fn_method_checkinengine_current_bucket(`ptr`: Pointer,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Both enqueue methods return a Long, the same type that mark_outbox_done takes as its id.
     * pending_outbox returns the queued entries as a single RustBuffer.
     */
    fun uniffi_gather_core_fn_method_checkinengine_enqueue_check_in(`ptr`: Pointer,`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun uniffi_gather_core_fn_method_checkinengine_enqueue_publish(`ptr`: Pointer,`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Returns Unit, so the caller learns of success or failure only through the status
     * out-parameter.
     */
    fun uniffi_gather_core_fn_method_checkinengine_mark_outbox_done(`ptr`: Pointer,`id`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes nothing but the handle, so any selection of which records to mark must happen inside
     * the engine.
     */
    fun uniffi_gather_core_fn_method_checkinengine_mark_synced(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_checkinengine_organizer_code(`ptr`: Pointer,`bucket`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_checkinengine_own_public_key(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_checkinengine_peers(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_checkinengine_pending_outbox(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Arguments are matched by position. bucket and nowSecs are both Long, so swapping them would
     * still compile and would silently pass the wrong values.
     */
    fun uniffi_gather_core_fn_method_checkinengine_prepare_check_in(`ptr`: Pointer,`code`: RustBuffer.ByValue,`bucket`: Long,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_checkinengine_prepare_publish(`ptr`: Pointer,`bucket`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * save_draft and save_peer report a Byte result, unlike most mutating calls in this interface,
     * which return Unit.
     */
    fun uniffi_gather_core_fn_method_checkinengine_save_draft(`ptr`: Pointer,`draft`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * signedAt and deviceSeq are adjacent Long parameters, so an order mistake at the call site is
     * not caught by the type checker.
     */
    fun uniffi_gather_core_fn_method_checkinengine_save_peer(`ptr`: Pointer,`proverPublicKey`: RustBuffer.ByValue,`proof`: RustBuffer.ByValue,`signedAt`: Long,`deviceSeq`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * isTerminal is a Byte flag passed alongside the handle, so the same engine can report status
     * in two modes.
     */
    fun uniffi_gather_core_fn_method_checkinengine_status(`ptr`: Pointer,`isTerminal`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_clone_connectionengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_connectionengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The owner user id is fixed at construction, and owner_user_id returns it. put_remote still
     * takes an ownerUserId argument of its own.
     */
    fun uniffi_gather_core_fn_constructor_connectionengine_open(`identity`: Pointer,`store`: Pointer,`ownerUserId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * accept, grant_phone and revoke_phone share the prefix peerUserId, peerPublicKey, record.
     * grant_phone inserts phone just before nowSecs, so the three calls are not interchangeable
     * positionally.
     */
    fun uniffi_gather_core_fn_method_connectionengine_accept(`ptr`: Pointer,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`record`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Unlike grant_phone, this variant takes only the phone and the time, with no peer or record
     * arguments.
     */
    fun uniffi_gather_core_fn_method_connectionengine_auto_grant_phone(`ptr`: Pointer,`phone`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns a Long id. mark_attempt and mark_sent take that same Long type, and both return
     * Unit.
     */
    fun uniffi_gather_core_fn_method_connectionengine_enqueue(`ptr`: Pointer,`put`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun uniffi_gather_core_fn_method_connectionengine_grant_phone(`ptr`: Pointer,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`record`: RustBuffer.ByValue,`phone`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_mark_attempt(`ptr`: Pointer,`id`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_connectionengine_mark_sent(`ptr`: Pointer,`id`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_connectionengine_own_public_key(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_owner_user_id(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_pending_outbox(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Seven RustBuffer arguments precede nowSecs. They all share one JVM type, so a reordering at
     * the call site compiles without complaint.
     */
    fun uniffi_gather_core_fn_method_connectionengine_prepare_co_presence_request(`ptr`: Pointer,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`activityId`: RustBuffer.ByValue,`tokenHash`: RustBuffer.ByValue,`peerProof`: RustBuffer.ByValue,`provenance`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_prepare_face_to_face_request(`ptr`: Pointer,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`provenance`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes only nowSecs, so the engine decides by itself which records are affected.
     */
    fun uniffi_gather_core_fn_method_connectionengine_promote_mutual(`ptr`: Pointer,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_put_remote(`ptr`: Pointer,`ownerUserId`: RustBuffer.ByValue,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`ciphertext`: RustBuffer.ByValue,`updatedAt`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_records(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_connectionengine_revoke_phone(`ptr`: Pointer,`peerUserId`: RustBuffer.ByValue,`peerPublicKey`: RustBuffer.ByValue,`record`: RustBuffer.ByValue,`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * set_sync_cursor stores a Long, and sync_cursor reads it back. Both are plain Long values
     * with no range constraint declared here.
     */
    fun uniffi_gather_core_fn_method_connectionengine_set_sync_cursor(`ptr`: Pointer,`since`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_connectionengine_sync_cursor(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * verify_incoming and verify_incoming_face_to_face have identical signatures returning Byte,
     * so calling one in place of the other compiles.
     */
    fun uniffi_gather_core_fn_method_connectionengine_verify_incoming(`ptr`: Pointer,`peerPublicKey`: RustBuffer.ByValue,`record`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_method_connectionengine_verify_incoming_face_to_face(`ptr`: Pointer,`peerPublicKey`: RustBuffer.ByValue,`record`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_method_connectionengine_views(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_clone_discussionengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_discussionengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The parameter order differs from the other engine constructors. Here the store handle comes
     * fourth, after serverId and threadId, whereas the check-in and connection engines take it
     * second.
     */
    fun uniffi_gather_core_fn_constructor_discussionengine_open(`identity`: Pointer,`serverId`: RustBuffer.ByValue,`threadId`: RustBuffer.ByValue,`store`: Pointer,`isOrganizer`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * bootstrap returns a RustBuffer, while reset returns Unit and reports failure only through
     * the status.
     */
    fun uniffi_gather_core_fn_method_discussionengine_bootstrap(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_export_key_package(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_invite(`ptr`: Pointer,`keyPackage`: RustBuffer.ByValue,`recipient`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_own_public_key(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes the raw frame bytes together with the sender's key and sentAt, and returns the decoded
     * outcome as a RustBuffer.
     */
    fun uniffi_gather_core_fn_method_discussionengine_receive(`ptr`: Pointer,`frameBytes`: RustBuffer.ByValue,`senderPublicKey`: RustBuffer.ByValue,`sentAt`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_reset(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * send_media takes text plus media, while send_text takes only text. Both return a RustBuffer.
     */
    fun uniffi_gather_core_fn_method_discussionengine_send_media(`ptr`: Pointer,`text`: RustBuffer.ByValue,`media`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_send_text(`ptr`: Pointer,`text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_discussionengine_status(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_clone_identity(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_identity(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Identity has three constructors. from_mnemonic takes words, from_secret takes a secret, and
     * generate takes no input besides the status.
     */
    fun uniffi_gather_core_fn_constructor_identity_from_mnemonic(`words`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_constructor_identity_from_secret(`secret`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_constructor_identity_generate(
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Combines an activityId with a bucket Long, like the engine's organizer_code but without
     * needing an engine handle.
     */
    fun uniffi_gather_core_fn_method_identity_checkin_code_for_bucket(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`bucket`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * method crosses as an Int. tokenHash is a RustBuffer, and signedAt and deviceSeq are adjacent
     * Longs.
     */
    fun uniffi_gather_core_fn_method_identity_checkin_encrypt_record(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`method`: Int,`tokenHash`: RustBuffer.ByValue,`signedAt`: Long,`deviceSeq`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_checkin_sign_proof(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`tokenHash`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_export_secret(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_face_to_face_sign(`ptr`: Pointer,`peerPublicKey`: RustBuffer.ByValue,`nonce`: RustBuffer.ByValue,`signedAt`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_make_co_presence_credential(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`tokenHash`: RustBuffer.ByValue,`signedAt`: Long,`deviceSeq`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_mnemonic(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Decryption takes a blob and encryption takes a phone. Both return a RustBuffer.
     */
    fun uniffi_gather_core_fn_method_identity_profile_decrypt_phone(`ptr`: Pointer,`blob`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_profile_encrypt_phone(`ptr`: Pointer,`phone`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_public_key_hex(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * nonce and body are RustBuffers, and timestamp is a Long between them.
     */
    fun uniffi_gather_core_fn_method_identity_sign_request(`ptr`: Pointer,`nonce`: RustBuffer.ByValue,`timestamp`: Long,`body`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_identity_uuid(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_clone_mlsgroup(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_mlsgroup(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * create takes groupId first and identity second. import_state reverses that order and adds
     * state, so the two constructors cannot share argument lists.
     */
    fun uniffi_gather_core_fn_constructor_mlsgroup_create(`groupId`: RustBuffer.ByValue,`identity`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_constructor_mlsgroup_import_state(`identity`: Pointer,`groupId`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Takes only the identity handle, with no group id.
     */
    fun uniffi_gather_core_fn_constructor_mlsgroup_new_member(`identity`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_method_mlsgroup_decrypt(`ptr`: Pointer,`ciphertext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_mlsgroup_encrypt(`ptr`: Pointer,`plaintext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_mlsgroup_export_key_package(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_mlsgroup_export_state(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * invite_member returns a RustBuffer. join_group and process_handshake return Unit, so their
     * failures surface only through the status.
     */
    fun uniffi_gather_core_fn_method_mlsgroup_invite_member(`ptr`: Pointer,`keyPackage`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Answers as a Byte, like every boolean result in this binding.
     */
    fun uniffi_gather_core_fn_method_mlsgroup_is_active(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_method_mlsgroup_join_group(`ptr`: Pointer,`welcome`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_mlsgroup_member_public_keys(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_mlsgroup_own_public_key(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_mlsgroup_process_handshake(`ptr`: Pointer,`commit`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_clone_nativestore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_nativestore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Opens a store from path and key, both passed as RustBuffer.
     */
    fun uniffi_gather_core_fn_constructor_nativestore_open(`path`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_method_nativestore_clear_discussion_state(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_nativestore_kv_delete(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * kv_get returns a RustBuffer, while kv_put and kv_delete return Unit.
     */
    fun uniffi_gather_core_fn_method_nativestore_kv_get(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_kv_put(`ptr`: Pointer,`key`: RustBuffer.ByValue,`value`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_nativestore_load_activity(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_load_checkins(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_load_credentials(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_load_group_state(`ptr`: Pointer,`groupId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_mark_checkin_synced(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`userPublicKey`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes kind, activityId and payload and returns a Long id. These are the same arguments and
     * return type as func_sync_enqueue, which takes a store handle instead of an object method
     * receiver.
     */
    fun uniffi_gather_core_fn_method_nativestore_outbox_enqueue(`ptr`: Pointer,`kind`: RustBuffer.ByValue,`activityId`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun uniffi_gather_core_fn_method_nativestore_outbox_list(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_nativestore_outbox_mark_done(`ptr`: Pointer,`id`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * save_checkin returns a Byte. save_credential, save_group_state and upsert_activity return
     * Unit.
     */
    fun uniffi_gather_core_fn_method_nativestore_save_checkin(`ptr`: Pointer,`c`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_method_nativestore_save_credential(`ptr`: Pointer,`activityId`: RustBuffer.ByValue,`c`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_nativestore_save_group_state(`ptr`: Pointer,`groupId`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_nativestore_upsert_activity(`ptr`: Pointer,`a`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * securestore has clone, free and three methods, but no constructor is declared in this
     * interface.
     */
    fun uniffi_gather_core_fn_clone_securestore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_gather_core_fn_free_securestore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_securestore_delete(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_gather_core_fn_method_securestore_load(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_method_securestore_save(`ptr`: Pointer,`key`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * From here the func_ entries take no receiver handle. can_transition compares two Int states
     * and answers with a Byte.
     */
    fun uniffi_gather_core_fn_func_can_transition(`from`: Int,`to`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * A standalone bucket computation from nowSecs that needs no engine, unlike the engine method
     * current_bucket.
     */
    fun uniffi_gather_core_fn_func_checkin_bucket(`nowSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Takes a state as an Int, the same encoding can_transition uses.
     */
    fun uniffi_gather_core_fn_func_checkin_open(`state`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_func_checkin_parse_qr(`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Builds a payload from activityId, code and bucket. checkin_parse_qr takes a payload back,
     * and checkin_token_hash combines activityId and code.
     */
    fun uniffi_gather_core_fn_func_checkin_qr_payload(`activityId`: RustBuffer.ByValue,`code`: RustBuffer.ByValue,`bucket`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_checkin_token_hash(`activityId`: RustBuffer.ByValue,`code`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes four RustBuffers and returns a Byte. This is the same shape as
     * verify_co_presence_credential.
     */
    fun uniffi_gather_core_fn_func_checkin_verify_proof(`pubkey`: RustBuffer.ByValue,`activityId`: RustBuffer.ByValue,`tokenHash`: RustBuffer.ByValue,`proof`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * core_version and golden_vectors take no inputs, only the status.
     */
    fun uniffi_gather_core_fn_func_core_version(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * One decoder handles frames, while the encoders below are split by frame kind: app, commit,
     * key package and welcome.
     */
    fun uniffi_gather_core_fn_func_decode_frame(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_encode_app_frame(`ciphertext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_encode_commit_frame(`commit`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_encode_key_package_frame(`keyPackage`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * This is the only encoder with two inputs, recipient then welcome.
     */
    fun uniffi_gather_core_fn_func_encode_welcome_frame(`recipient`: RustBuffer.ByValue,`welcome`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_face_to_face_verify(`cred`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_gather_core_fn_func_golden_vectors(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_identity_qr_payload(`userId`: RustBuffer.ByValue,`publicKey`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_is_imminent(`startsAt`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * kind crosses as an Int, and sizeBytes and chunkSize are adjacent Longs.
     */
    fun uniffi_gather_core_fn_func_make_media_ref(`mediaId`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,`mime`: RustBuffer.ByValue,`kind`: Int,`sizeBytes`: Long,`chunkSize`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes key, mediaId and a Long index.
     */
    fun uniffi_gather_core_fn_func_media_chunk_nonce(`key`: RustBuffer.ByValue,`mediaId`: RustBuffer.ByValue,`index`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes totalSize and chunkSize as Longs and returns the plan as a RustBuffer.
     */
    fun uniffi_gather_core_fn_func_media_chunk_plan(`totalSize`: Long,`chunkSize`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Decrypt and encrypt share the argument order key, mediaId, totalSize, index, with ciphertext
     * or plaintext last.
     */
    fun uniffi_gather_core_fn_func_media_decrypt_chunk(`key`: RustBuffer.ByValue,`mediaId`: RustBuffer.ByValue,`totalSize`: Long,`index`: Long,`ciphertext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_media_encrypt_chunk(`key`: RustBuffer.ByValue,`mediaId`: RustBuffer.ByValue,`totalSize`: Long,`index`: Long,`plaintext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes no input and returns a new key as a RustBuffer.
     */
    fun uniffi_gather_core_fn_func_media_new_key(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * open_ref takes sealed, secret and recipientKind. seal_ref takes refJson, recipientPublicKey
     * and recipientKind. Both carry recipientKind as an Int.
     */
    fun uniffi_gather_core_fn_func_media_open_ref(`sealed`: RustBuffer.ByValue,`secret`: RustBuffer.ByValue,`recipientKind`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_media_seal_ref(`refJson`: RustBuffer.ByValue,`recipientPublicKey`: RustBuffer.ByValue,`recipientKind`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_parse_media_ref(`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_parse_user_qr(`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes a secure-store handle and returns a Byte.
     */
    fun uniffi_gather_core_fn_func_probe_secure_store(`store`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * rpc_decode pairs the method with bytes, and rpc_encode pairs it with json.
     */
    fun uniffi_gather_core_fn_func_rpc_decode(`method`: RustBuffer.ByValue,`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_rpc_encode(`method`: RustBuffer.ByValue,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Both functions take a store handle as their first argument.
     */
    fun uniffi_gather_core_fn_func_sync_enqueue(`store`: Pointer,`kind`: RustBuffer.ByValue,`activityId`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun uniffi_gather_core_fn_func_sync_pending(`store`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_gather_core_fn_func_verify_co_presence_credential(`proverPubkey`: RustBuffer.ByValue,`activityId`: RustBuffer.ByValue,`tokenHash`: RustBuffer.ByValue,`proof`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * Buffer management. alloc takes a Long size, and from_bytes copies from a ForeignBytes.
     * reserve returns a RustBuffer.ByValue, so the caller continues with the returned buffer.
     */
    fun ffi_gather_core_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_gather_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_gather_core_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun ffi_gather_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Each result kind has a poll, cancel, free and complete entry keyed by one Long handle. poll
     * passes a continuation callback plus callbackData, which the callback receives back.
     */
    fun ffi_gather_core_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    /**
     * cancel and free take only the handle and no status, so they have no error channel.
     */
    fun ffi_gather_core_rust_future_cancel_u8(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_u8(`handle`: Long,
    
    ): Unit
    /**
     * The JVM has no unsigned types, so u8 and i8 both return Byte. An unsigned result of 200
     * arrives as -56 (200 - 256), and the caller must reinterpret it.
     */
    fun ffi_gather_core_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_gather_core_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_i8(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_i8(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_gather_core_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_u16(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_u16(`handle`: Long,
    
    ): Unit
    /**
     * u16 and i16 share Short. A u16 result of 40000 arrives as -25536 (40000 - 65536).
     */
    fun ffi_gather_core_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_gather_core_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_i16(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_i16(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_gather_core_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_u32(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_u32(`handle`: Long,
    
    ): Unit
    /**
     * u32 and i32 share Int. A u32 result of 3000000000 arrives as -1294967296 (3000000000 -
     * 4294967296).
     */
    fun ffi_gather_core_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_gather_core_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_i32(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_i32(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_gather_core_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_u64(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_u64(`handle`: Long,
    
    ): Unit
    /**
     * u64 and i64 share Long, so u64 values above Long.MAX_VALUE arrive as negative numbers.
     */
    fun ffi_gather_core_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_gather_core_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_i64(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_i64(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_gather_core_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_f32(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_f32(`handle`: Long,
    
    ): Unit
    /**
     * Floating-point results map directly: f32 to Float and f64 to Double.
     */
    fun ffi_gather_core_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_gather_core_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_f64(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_f64(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_gather_core_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_pointer(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_pointer(`handle`: Long,
    
    ): Unit
    /**
     * Returns an object handle, with the same ownership rules as the clone and free entries above.
     */
    fun ffi_gather_core_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun ffi_gather_core_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_rust_buffer(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_rust_buffer(`handle`: Long,
    
    ): Unit
    /**
     * Returns a RustBuffer whose contents the caller must read.
     */
    fun ffi_gather_core_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_gather_core_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_cancel_void(`handle`: Long,
    
    ): Unit
    fun ffi_gather_core_rust_future_free_void(`handle`: Long,
    
    ): Unit
    /**
     * Returns Unit, so completion is signalled only through the status out-parameter.
     */
    fun ffi_gather_core_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Has neither a status out-parameter nor a return value, so this call gives no error channel
     * for vtable registration.
     */
    fun uniffi_gather_core_fn_init_callback_vtable_securestore(`vtable`: UniffiVTableCallbackInterfaceSecureStore,
    ): Unit
    
}
