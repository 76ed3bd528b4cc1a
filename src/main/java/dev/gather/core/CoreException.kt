/*
 * Defines the exceptions the core raises across its foreign-call boundary. Each subclass carries
 * one message string and reports it as "msg=" followed by that text. The ErrorHandler companion
 * turns the error buffer of a failed call into one of these through FfiConverterTypeCoreError.
 */
package dev.gather.core

/** The core's error types, lifted from `CoreError` buffers. */
public sealed class CoreException() : kotlin.Exception() {
    /**
     * Because the class is sealed, a when over CoreException that names all eight subclasses needs
     * no else branch.
     */
    public class Identity(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Codec(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Mls(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Invalid(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Connection(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Checkin(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Store(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    public class Media(public val `msg`: String) : CoreException() {
        override val message
            get() = "msg=${ `msg` }"
    }

    /**
     * lift hands decoding and the choice of subclass entirely to FfiConverterTypeCoreError.
     */
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }
}
