package dev.gather.core

import java.nio.ByteBuffer

/**
 * Encodes CoreException as a 4-byte variant tag followed by that variant's msg string. The tags 1
 * to 8 must agree between read and write.
 */
public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        
            // The tag is taken in the buffer's byte order. Any value outside 1..8 throws, so a
            // variant added on the other side without a branch here fails at decode time instead
            // of falling back to a default.
            return when(buf.getInt()) {
            1 -> CoreException.Identity(
                 FfiConverterString.read(buf),
                )
            2 -> CoreException.Mls(
                 FfiConverterString.read(buf),
                )
            3 -> CoreException.Store(
                 FfiConverterString.read(buf),
                )
            4 -> CoreException.Codec(
                 FfiConverterString.read(buf),
                )
            5 -> CoreException.Media(
                 FfiConverterString.read(buf),
                )
            6 -> CoreException.Checkin(
                 FfiConverterString.read(buf),
                )
            7 -> CoreException.Connection(
                 FfiConverterString.read(buf),
                )
            8 -> CoreException.Invalid(
                 FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant has the same shape, so each branch is 4 for the tag plus the msg size. This
     * when is an expression with no else, so a new CoreException subtype will not compile until it
     * gets a branch here.
     */
    override fun allocationSize(value: CoreException): ULong {
        return when(value) {
            is CoreException.Identity -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Mls -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Store -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Codec -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Media -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Checkin -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Connection -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
            is CoreException.Invalid -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.`msg`)
                )
        }
    }

    /**
     * The tags written here must equal those matched in read: Identity 1, Mls 2, Store 3, Codec 4,
     * Media 5, Checkin 6, Connection 7, Invalid 8.
     */
    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Identity -> {
                // The tag goes before msg because read consumes the Int first to choose which
                // constructor receives the string.
                buf.putInt(1)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Mls -> {
                buf.putInt(2)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Store -> {
                buf.putInt(3)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Codec -> {
                buf.putInt(4)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Media -> {
                buf.putInt(5)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Checkin -> {
                buf.putInt(6)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Connection -> {
                buf.putInt(7)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is CoreException.Invalid -> {
                buf.putInt(8)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
        }
    }
}
