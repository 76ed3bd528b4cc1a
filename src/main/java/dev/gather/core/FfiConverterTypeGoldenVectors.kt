/*
 * Converts a GoldenVectors value to and from a flat byte buffer of fifteen fields, twelve strings
 * and three unsigned longs, in one fixed order. write puts the fields into the buffer.
 * allocationSize gives the byte count write will need, so the buffer can be sized first. read
 * takes the fields back out. The buffer holds no field names or tags, so all three methods must
 * walk the fields in the same order.
 */
package dev.gather.core

import java.nio.ByteBuffer

public object FfiConverterTypeGoldenVectors: FfiConverterRustBuffer<GoldenVectors> {
    /**
     * Each read consumes its field from the buffer's current position, so the arguments are
     * evaluated top to bottom and must match the constructor's parameter order; swapping two
     * same-typed reads, such as publicHex and uuid, would still compile but mix up the values.
     */
    override fun read(buf: ByteBuffer): GoldenVectors {
        return GoldenVectors(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The sum must count every field that write emits, or the buffer sized from it will be too
     * small.
     */
    override fun allocationSize(value: GoldenVectors) = (
            FfiConverterString.allocationSize(value.`identitySeedHex`) +
            FfiConverterString.allocationSize(value.`publicHex`) +
            FfiConverterString.allocationSize(value.`uuid`) +
            FfiConverterString.allocationSize(value.`mnemonic`) +
            FfiConverterString.allocationSize(value.`shortcodeActivity`) +
            FfiConverterULong.allocationSize(value.`shortcodeBucket`) +
            FfiConverterString.allocationSize(value.`shortcode`) +
            FfiConverterString.allocationSize(value.`tokenHashHex`) +
            FfiConverterString.allocationSize(value.`proofHex`) +
            FfiConverterString.allocationSize(value.`mediaKeyHex`) +
            FfiConverterString.allocationSize(value.`mediaId`) +
            FfiConverterULong.allocationSize(value.`mediaTotalSize`) +
            FfiConverterULong.allocationSize(value.`mediaIndex`) +
            FfiConverterString.allocationSize(value.`mediaPlaintextHex`) +
            FfiConverterString.allocationSize(value.`mediaCiphertextHex`)
    )

    /**
     * The unsigned longs shortcodeBucket, mediaTotalSize and mediaIndex sit between strings, so
     * their place in this sequence, not their type, is what read depends on.
     */
    override fun write(value: GoldenVectors, buf: ByteBuffer) {
            FfiConverterString.write(value.`identitySeedHex`, buf)
            FfiConverterString.write(value.`publicHex`, buf)
            FfiConverterString.write(value.`uuid`, buf)
            FfiConverterString.write(value.`mnemonic`, buf)
            FfiConverterString.write(value.`shortcodeActivity`, buf)
            FfiConverterULong.write(value.`shortcodeBucket`, buf)
            FfiConverterString.write(value.`shortcode`, buf)
            FfiConverterString.write(value.`tokenHashHex`, buf)
            FfiConverterString.write(value.`proofHex`, buf)
            FfiConverterString.write(value.`mediaKeyHex`, buf)
            FfiConverterString.write(value.`mediaId`, buf)
            FfiConverterULong.write(value.`mediaTotalSize`, buf)
            FfiConverterULong.write(value.`mediaIndex`, buf)
            FfiConverterString.write(value.`mediaPlaintextHex`, buf)
            FfiConverterString.write(value.`mediaCiphertextHex`, buf)
    }
}
