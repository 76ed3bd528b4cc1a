/*
 * Immutable record pairing a local file with its path, name, MIME type, kind and plaintext byte
 * size.
 */
package dev.gather.android.media

import java.io.File

data class PreparedMedia(
    val file: File,
    val relativePath: String,
    val name: String,
    val mime: String,
    val kind: Int,
    val plaintextSize: Long,
)
