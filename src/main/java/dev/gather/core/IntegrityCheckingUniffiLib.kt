/*
 * Declares, as a JNA Library interface, native entry points of the gather_core library whose names
 * mark them as checksums, one per exported free function, constructor or object method, plus one
 * entry that reports the library's contract version. When the interface is loaded through JNA,
 * each Kotlin method binds to the native symbol with exactly the same name, so these declarations
 * hold no logic of their own. Every method takes no arguments; all but the last return a 16-bit
 * Short, and the last returns an Int. Because binding goes by name, the order of declarations has
 * no effect on which symbol is called.
 */
package dev.gather.core

import com.sun.jna.Library

// Checksums of the native API, compared against the bindings when the library is loaded.
internal interface IntegrityCheckingUniffiLib : Library {
    // Integrity check functions only
    fun uniffi_gather_core_checksum_func_encode_commit_frame(
    ): Short
    /**
     * Free-function entries are named uniffi_gather_core_checksum_func_ followed by the exported
     * function name. A misspelled name does not fail when the library loads. JNA resolves the
     * symbol on the first call and throws UnsatisfiedLinkError at that point, so renaming any of
     * these Kotlin methods breaks that entry.
     */
    fun uniffi_gather_core_checksum_func_parse_user_qr(
    ): Short
    /**
     * The native 16-bit result lands in a signed Short, so a bit pattern with the top bit set
     * reads as negative. For example, 0xFFFF reads as -1, and any value from 32768 up reads as
     * that value minus 65536. Any comparison has to use the same signed form.
     */
    fun uniffi_gather_core_checksum_func_parse_media_ref(
    ): Short
    fun uniffi_gather_core_checksum_func_media_chunk_plan(
    ): Short
    fun uniffi_gather_core_checksum_func_golden_vectors(
    ): Short
    fun uniffi_gather_core_checksum_func_media_open_ref(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_token_hash(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_open(
    ): Short
    /**
     * This entry is the checksum for the exported core_version function, not a version number
     * itself; the contract version is the separate Int entry at the end.
     */
    fun uniffi_gather_core_checksum_func_core_version(
    ): Short
    fun uniffi_gather_core_checksum_func_can_transition(
    ): Short
    fun uniffi_gather_core_checksum_func_identity_qr_payload(
    ): Short
    fun uniffi_gather_core_checksum_func_face_to_face_verify(
    ): Short
    fun uniffi_gather_core_checksum_func_encode_app_frame(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_parse_qr(
    ): Short
    fun uniffi_gather_core_checksum_func_media_seal_ref(
    ): Short
    fun uniffi_gather_core_checksum_func_rpc_decode(
    ): Short
    fun uniffi_gather_core_checksum_func_rpc_encode(
    ): Short
    fun uniffi_gather_core_checksum_func_probe_secure_store(
    ): Short
    fun uniffi_gather_core_checksum_func_is_imminent(
    ): Short
    fun uniffi_gather_core_checksum_func_decode_frame(
    ): Short
    fun uniffi_gather_core_checksum_func_encode_welcome_frame(
    ): Short
    fun uniffi_gather_core_checksum_func_media_encrypt_chunk(
    ): Short
    fun uniffi_gather_core_checksum_func_media_decrypt_chunk(
    ): Short
    fun uniffi_gather_core_checksum_func_make_media_ref(
    ): Short
    fun uniffi_gather_core_checksum_func_sync_pending(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_qr_payload(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_bucket(
    ): Short
    fun uniffi_gather_core_checksum_func_media_new_key(
    ): Short
    fun uniffi_gather_core_checksum_func_verify_co_presence_credential(
    ): Short
    fun uniffi_gather_core_checksum_func_encode_key_package_frame(
    ): Short
    fun uniffi_gather_core_checksum_func_media_chunk_nonce(
    ): Short
    fun uniffi_gather_core_checksum_func_sync_enqueue(
    ): Short
    fun uniffi_gather_core_checksum_func_checkin_verify_proof(
    ): Short
    /**
     * Constructor entries are named checksum_constructor_ followed by the object name and the
     * constructor name. Here identity has three constructors: generate, from_mnemonic and
     * from_secret. Its method entries appear further down as method_identity_ names.
     */
    fun uniffi_gather_core_checksum_constructor_identity_generate(
    ): Short
    fun uniffi_gather_core_checksum_constructor_identity_from_mnemonic(
    ): Short
    fun uniffi_gather_core_checksum_constructor_identity_from_secret(
    ): Short
    /**
     * connectionengine has one constructor, open, listed just before its nineteen method entries,
     * each named method_connectionengine_ followed by the method name.
     */
    fun uniffi_gather_core_checksum_constructor_connectionengine_open(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_grant_phone(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_auto_grant_phone(
    ): Short
    /**
     * Several objects export methods with the same short name: own_public_key appears under four
     * objects, and pending_outbox, export_key_package and status each under two. These are still
     * distinct symbols because the object name is part of each symbol.
     */
    fun uniffi_gather_core_checksum_method_connectionengine_own_public_key(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_sync_cursor(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_owner_user_id(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_records(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_verify_incoming_face_to_face(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_mark_sent(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_views(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_set_sync_cursor(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_promote_mutual(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_prepare_co_presence_request(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_verify_incoming(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_revoke_phone(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_mark_attempt(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_pending_outbox(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_prepare_face_to_face_request(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_put_remote(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_accept(
    ): Short
    fun uniffi_gather_core_checksum_method_connectionengine_enqueue(
    ): Short
    /**
     * mlsgroup has three constructors, create, new_member and import_state, followed by its ten
     * method entries.
     */
    fun uniffi_gather_core_checksum_constructor_mlsgroup_create(
    ): Short
    fun uniffi_gather_core_checksum_constructor_mlsgroup_new_member(
    ): Short
    fun uniffi_gather_core_checksum_constructor_mlsgroup_import_state(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_is_active(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_export_state(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_decrypt(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_encrypt(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_member_public_keys(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_own_public_key(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_export_key_package(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_process_handshake(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_join_group(
    ): Short
    fun uniffi_gather_core_checksum_method_mlsgroup_invite_member(
    ): Short
    /**
     * The identity methods sit apart from the identity constructors above. The split does not
     * matter, because each entry binds to its own symbol independently.
     */
    fun uniffi_gather_core_checksum_method_identity_checkin_encrypt_record(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_checkin_code_for_bucket(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_checkin_sign_proof(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_uuid(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_profile_encrypt_phone(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_profile_decrypt_phone(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_public_key_hex(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_mnemonic(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_sign_request(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_make_co_presence_credential(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_export_secret(
    ): Short
    fun uniffi_gather_core_checksum_method_identity_face_to_face_sign(
    ): Short
    /**
     * checkinengine lists its sixteen method entries first and its open constructor last.
     * connectionengine and discussionengine put the constructor first, but the order carries no
     * meaning for binding.
     */
    fun uniffi_gather_core_checksum_method_checkinengine_mark_synced(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_enqueue_publish(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_save_peer(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_enqueue_check_in(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_prepare_check_in(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_status(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_save_draft(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_check_ins(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_prepare_publish(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_organizer_code(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_mark_outbox_done(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_own_public_key(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_pending_outbox(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_current_bucket(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_peers(
    ): Short
    fun uniffi_gather_core_checksum_method_checkinengine_check_in_qr(
    ): Short
    fun uniffi_gather_core_checksum_constructor_checkinengine_open(
    ): Short
    /**
     * discussionengine has one constructor, open, followed by nine method entries.
     */
    fun uniffi_gather_core_checksum_constructor_discussionengine_open(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_receive(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_own_public_key(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_send_text(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_send_media(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_export_key_package(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_invite(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_bootstrap(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_status(
    ): Short
    fun uniffi_gather_core_checksum_method_discussionengine_reset(
    ): Short
    /**
     * nativestore lists its sixteen method entries before its single constructor. Among them are
     * key-value, outbox, check-in, credential, activity and group-state operations.
     */
    fun uniffi_gather_core_checksum_method_nativestore_mark_checkin_synced(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_kv_delete(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_outbox_list(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_kv_put(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_save_credential(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_load_activity(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_load_credentials(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_save_checkin(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_outbox_mark_done(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_outbox_enqueue(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_kv_get(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_save_group_state(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_load_group_state(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_load_checkins(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_upsert_activity(
    ): Short
    fun uniffi_gather_core_checksum_method_nativestore_clear_discussion_state(
    ): Short
    /**
     * This is the only constructor entry for nativestore in this interface.
     */
    fun uniffi_gather_core_checksum_constructor_nativestore_open(
    ): Short
    /**
     * securestore has three method entries, save, load and delete, and no constructor entry
     * appears for it in this interface.
     */
    fun uniffi_gather_core_checksum_method_securestore_save(
    ): Short
    fun uniffi_gather_core_checksum_method_securestore_load(
    ): Short
    fun uniffi_gather_core_checksum_method_securestore_delete(
    ): Short
    /**
     * Unlike the entries above, this symbol uses the ffi_ prefix and returns an Int, which JNA
     * maps to a 32-bit native int. By its name it reports one version for the whole contract
     * rather than a checksum for a single function.
     */
    fun ffi_gather_core_uniffi_contract_version(
    ): Int
    
}
