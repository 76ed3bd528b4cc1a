/*
 * Integer codes stored in MediaItemUi.kind and compared by its flags.
 */
package dev.gather.android.media

object MediaKind {
    const val IMAGE = 1
    const val AUDIO = 2
    const val VIDEO = 3
}
