/*
 * Holds one media HTTP response and compares it by the body's bytes rather than the array
 * reference.
 */
package dev.gather.android.media

/**
 * Status, headers and body of a media HTTP response. [header] looks up
 * names lower-cased.
 */
data class MediaResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * Only the argument is lower-cased, so a header is found only if its map key is lower-case.
     */
    fun header(name: String): String? = headers[name.lowercase()]

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaResponse) return false
        if (status != other.status) return false
        if (headers != other.headers) return false
        if (!body.contentEquals(other.body)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + headers.hashCode()
        // Hashes body content to match the byte comparison in equals.
        result = 31 * result + body.contentHashCode()
        return result
    }
}
