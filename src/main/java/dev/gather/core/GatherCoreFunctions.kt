/*
 * Exposes the gather_core native functions as plain Kotlin calls. Each one lowers its arguments
 * through the matching FfiConverter, in declaration order. It then calls its UniffiLib.INSTANCE
 * symbol with a trailing status argument inside uniffiRustCallWithError, and lifts the returned
 * value back into a Kotlin type. Functions declared with @Throws pass CoreException as the error
 * handler, and the rest pass UniffiNullRustCallStatusErrorHandler. The functions keep no state
 * between calls, so they can be called in any order.
 */
package dev.gather.core

// Top-level functions of gather_core.

/**
 * Whether an activity may move from state [from] to state [to]; unknown states throw.
 */
@Throws(CoreException::class) fun `canTransition`(`from`: kotlin.Int, `to`: kotlin.Int): kotlin.Boolean {
    // Both states cross as plain Ints; the Boolean comes back as one byte, where any nonzero value
    // lifts to true.
    return FfiConverterBoolean.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_can_transition(
        FfiConverterInt.lower(`from`),FfiConverterInt.lower(`to`),_status)
}
    )
    }

/**
 * The 900-second check-in bucket that [nowSecs] falls in.
 */
fun `checkinBucket`(`nowSecs`: kotlin.Long): kotlin.ULong {
    // The time crosses as an unchanged Long, and the bucket index comes back as a Long whose bits
    // are reread as ULong.
    return FfiConverterULong.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_checkin_bucket(
        FfiConverterLong.lower(`nowSecs`),_status)
}
    )
    }

/**
 * Parses a check-in QR or deep link; null for any other text.
 */
fun `checkinParseQr`(`payload`: kotlin.String): CheckInQrPayload? {
    // No CoreException is declared here; text that is not a check-in payload is reported through
    // the nullable result.
    return FfiConverterOptionalTypeCheckInQrPayload.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_checkin_parse_qr(
        FfiConverterString.lower(`payload`),_status)
}
    )
    }

/**
 * Takes no input beyond the status argument and returns the native library's version string; no
 * CoreException is declared.
 */
fun `coreVersion`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_core_version(
        _status)
}
    )
    }

/**
 * The personal QR text for [userId] and its public key; [parseUserQr] reads it back.
 */
@Throws(CoreException::class) fun `identityQrPayload`(`userId`: kotlin.String, `identityPublicKey`: kotlin.ByteArray): kotlin.String {
    // userId is lowered before the key bytes; native failures are raised as CoreException through
    // the handler passed here.
    return FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_identity_qr_payload(
        FfiConverterString.lower(`userId`),FfiConverterByteArray.lower(`identityPublicKey`),_status)
}
    )
    }

/**
 * The MediaRef JSON of an encrypted media item.
 */
@Throws(CoreException::class) fun `makeMediaRef`(`mediaId`: kotlin.String, `key`: kotlin.ByteArray, `mime`: kotlin.String, `kind`: kotlin.UInt, `sizeBytes`: kotlin.ULong, `chunkSize`: kotlin.ULong): kotlin.String {
    // kind crosses as an Int with the UInt's bits, and both sizes cross as Longs with the ULongs'
    // bits, so large unsigned values arrive unchanged.
    return FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_make_media_ref(
        FfiConverterString.lower(`mediaId`),FfiConverterByteArray.lower(`key`),FfiConverterString.lower(`mime`),FfiConverterUInt.lower(`kind`),FfiConverterULong.lower(`sizeBytes`),FfiConverterULong.lower(`chunkSize`),_status)
}
    )
    }

/**
 * Plaintext and ciphertext ranges of each chunk; each ciphertext chunk is 16 bytes longer.
 */
@Throws(CoreException::class) fun `mediaChunkPlan`(`totalSize`: kotlin.ULong, `chunkSize`: kotlin.ULong): List<MediaChunk> {
    // Sizes cross as Long bit patterns, and the result is lifted as a sequence of MediaChunk
    // values.
    return FfiConverterSequenceTypeMediaChunk.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_chunk_plan(
        FfiConverterULong.lower(`totalSize`),FfiConverterULong.lower(`chunkSize`),_status)
}
    )
    }

/**
 * Takes the same key, media id, total size and index inputs as mediaEncryptChunk, with ciphertext
 * in place of plaintext.
 */
@Throws(CoreException::class) fun `mediaDecryptChunk`(`key`: kotlin.ByteArray, `mediaId`: kotlin.String, `totalSize`: kotlin.ULong, `index`: kotlin.ULong, `ciphertext`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_decrypt_chunk(
        FfiConverterByteArray.lower(`key`),FfiConverterString.lower(`mediaId`),FfiConverterULong.lower(`totalSize`),FfiConverterULong.lower(`index`),FfiConverterByteArray.lower(`ciphertext`),_status)
}
    )
    }

/**
 * Mirror of mediaDecryptChunk with plaintext in place of ciphertext; index and totalSize cross as
 * ULong bit patterns.
 */
@Throws(CoreException::class) fun `mediaEncryptChunk`(`key`: kotlin.ByteArray, `mediaId`: kotlin.String, `totalSize`: kotlin.ULong, `index`: kotlin.ULong, `plaintext`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_encrypt_chunk(
        FfiConverterByteArray.lower(`key`),FfiConverterString.lower(`mediaId`),FfiConverterULong.lower(`totalSize`),FfiConverterULong.lower(`index`),FfiConverterByteArray.lower(`plaintext`),_status)
}
    )
    }

/**
 * A fresh random 32-byte media key.
 */
@Throws(CoreException::class) fun `mediaNewKey`(): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_new_key(
        _status)
}
    )
    }

/**
 * recipientKind crosses as a plain Int, the same parameter mediaSealRef takes, and the opened
 * MediaRef JSON comes back as a String.
 */
@Throws(CoreException::class) fun `mediaOpenRef`(`sealed`: kotlin.ByteArray, `secret`: kotlin.ByteArray, `recipientKind`: kotlin.Int): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_open_ref(
        FfiConverterByteArray.lower(`sealed`),FfiConverterByteArray.lower(`secret`),FfiConverterInt.lower(`recipientKind`),_status)
}
    )
    }

/**
 * Seals a MediaRef JSON to one recipient's public key.
 */
@Throws(CoreException::class) fun `mediaSealRef`(`refJson`: kotlin.String, `recipientPublicKey`: kotlin.ByteArray, `recipientKind`: kotlin.Int): kotlin.ByteArray {
    // The sealed bytes come back as a ByteArray, the form mediaOpenRef takes as its sealed
    // argument.
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_media_seal_ref(
        FfiConverterString.lower(`refJson`),FfiConverterByteArray.lower(`recipientPublicKey`),FfiConverterInt.lower(`recipientKind`),_status)
}
    )
    }

/**
 * Validates a MediaRef JSON and returns its canonical form.
 */
@Throws(CoreException::class) fun `parseMediaRef`(`json`: kotlin.String): kotlin.String {
    // Returns the canonical JSON as a String rather than a parsed object; invalid input is
    // reported as CoreException.
    return FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_parse_media_ref(
        FfiConverterString.lower(`json`),_status)
}
    )
    }

fun `parseUserQr`(`payload`: kotlin.String): UserQrPayload? {
    return FfiConverterOptionalTypeUserQrPayload.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_parse_user_qr(
        FfiConverterString.lower(`payload`),_status)
}
    )
    }

/**
 * Saves, loads and deletes one entry through [store]; true if all of it held.
 */
fun `probeSecureStore`(`store`: SecureStore): kotlin.Boolean {
    // The store is lowered through FfiConverterTypeSecureStore so the native side can use it for
    // the probe; the outcome returns as one byte.
    return FfiConverterBoolean.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_probe_secure_store(
        FfiConverterTypeSecureStore.lower(`store`),_status)
}
    )
    }

/**
 * The JSON text of [method]'s response body.
 */
@Throws(CoreException::class) fun `rpcDecode`(`method`: kotlin.String, `bytes`: kotlin.ByteArray): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_rpc_decode(
        FfiConverterString.lower(`method`),FfiConverterByteArray.lower(`bytes`),_status)
}
    )
    }

/**
 * The request body of [method] for its JSON text.
 */
@Throws(CoreException::class) fun `rpcEncode`(`method`: kotlin.String, `json`: kotlin.String): kotlin.ByteArray {
    // The opposite direction of rpcDecode: JSON text goes in, request bytes come out, and method
    // names the request.
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gather_core_fn_func_rpc_encode(
        FfiConverterString.lower(`method`),FfiConverterString.lower(`json`),_status)
}
    )
    }
