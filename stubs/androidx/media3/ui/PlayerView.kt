// Stand-in for androidx.media3.ui.PlayerView (androidx.media3, Google's Maven only): the Android
// view that would render the player's video. A plain stand-in: it holds the player and its
// settings; nothing is drawn (see androidx.compose.ui.viewinterop.AndroidView).
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(context: Context) : FrameLayout(context) {
    var player: ExoPlayer? = null
    var useController = true
    var showBuffering = SHOW_BUFFERING_WHEN_PLAYING
        private set

    fun setShowBuffering(showBuffering: Int) {
        this.showBuffering = showBuffering
    }

    companion object {
        const val SHOW_BUFFERING_WHEN_PLAYING = 1
    }
}
