package dev.gather.android.networking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Encodes an Int64 (Long) as a JSON *string*.
 *
 * A JavaScript number is an IEEE 754 double and cannot represent every Int64
 * exactly, so in JSON a [Long] round-trips as `"1234567"`. Other formats use
 * a plain long.
 *
 * Use it via `@Serializable(with = StringLongSerializer::class)`. Decoding also
 * accepts a plain number.
 */
object StringLongSerializer : KSerializer<Long> {
    /**
     * Kind STRING matches the JSON form.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("StringLong", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Long) {
        if (encoder is JsonEncoder) {
            // For example, 9007199254740993 (2^53 + 1) is written as a string, keeping digits a
            // double would round.
            encoder.encodeJsonElement(JsonPrimitive(value.toString()))
        } else {
            encoder.encodeLong(value)
        }
    }

    override fun deserialize(decoder: Decoder): Long {
        if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            // content is the same for "42" and 42, so plain numbers decode too; fractions,
            // overflow or null throw NumberFormatException.
            return element.jsonPrimitive.content.toLong()
        }
        return decoder.decodeLong()
    }
}
