package dev.gather.core

// Each call gets a fresh status; after the call the status is checked and, on error, turned into
// the exception the handler lifts.
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun <E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a function that declares no error type
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// The library name JNA would look for, unless a system property overrides it.
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "gather_core"
}

// The contract version these bindings speak (uniffi 0.29).
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val bindingsContractVersion = 29
    val scaffoldingContractVersion = lib.ffi_gather_core_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Every checksum symbol must answer the checksum of its own API item (uniffiChecksum).
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    for (m in IntegrityCheckingUniffiLib::class.java.methods) {
        if (!m.name.startsWith("uniffi_gather_core_checksum_")) continue
        if (m.invoke(lib) as Short != uniffiChecksum(m.name)) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
    }
}

// FNV-1a (64-bit) over the checksum symbol's name, folded to 16 bits.
internal fun uniffiChecksum(symbol: String): Short {
    var h = -0x340d631b7bdddcdbL
    for (b in symbol.toByteArray()) { h = (h xor (b.toLong() and 0xff)) * 0x100000001b3L }
    return ((h xor (h ushr 16) xor (h ushr 32) xor (h ushr 48)) and 0xffff).toShort()
}

internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // android.system.SystemCleaner exists from Android 13; elsewhere a JDK Cleaner does the work.
        AndroidSystemCleaner()
    } catch (e: Throwable) {
        object : UniffiCleaner {
            val cleaner = java.lang.ref.Cleaner.create()
            override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
                AndroidSystemCleanable(cleaner.register(value, cleanUpTask))
        }
    }
