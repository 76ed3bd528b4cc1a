// Stand-in for androidx.media3.exoplayer.ExoPlayer (androidx.media3, Google's Maven only). A plain
// stand-in for the video renderer: it keeps the item and whether it should play, and decodes
// nothing; PlayerView shows a placeholder in its place.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.MediaItem

class ExoPlayer private constructor() {
    var mediaItem: MediaItem? = null
        private set
    var playWhenReady = false

    fun setMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    fun prepare() = Unit

    fun pause() {
        playWhenReady = false
    }

    fun release() {
        mediaItem = null
        playWhenReady = false
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }
}
