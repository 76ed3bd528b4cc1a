/*
 * Converts ByteArray fields to and from standard Base64 JSON strings through okio ByteString, so
 * it can be attached to byte fields of serializable classes.
 */
package dev.gather.android.networking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.ByteString
import okio.ByteString.Companion.decodeBase64

/** bytes 字段以 standard Base64 字符串传输；无法解码时返回空数组。 */
internal object Base64BytesSerializer : KSerializer<ByteArray> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Base64Bytes", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(ByteString.of(*value).base64())
    }

    override fun deserialize(decoder: Decoder): ByteArray {
        // Input that okio cannot decode as Base64 gives an empty array rather than an exception,
        // so malformed data looks the same as empty bytes.
        return decoder.decodeString().decodeBase64()?.toByteArray() ?: byteArrayOf()
    }
}
