// Stand-in for androidx.media3.common.MediaItem (androidx.media3, Google's Maven only): the media
// source handed to the player.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}
