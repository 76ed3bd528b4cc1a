/*
 * Shows one media item full-screen in a dialog. An effect keyed on the item's mediaId downloads
 * either a bitmap or a video file and fills remembered state. The dialog body reads that state to
 * pick one of five views: a loading message, an error, a zoomable image, a video player or an
 * unsupported-type message. A disposable effect with the same key releases the player and hands
 * the downloaded video file to the cache for deletion. All state and both effects share the
 * mediaId key, so switching items resets everything together.
 */
package dev.gather.android.features.media

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import java.io.File

@Composable
fun MediaViewerDialog(
    session: AppSession,
    context: ServerContextDto,
    item: MediaItemUi,
    onDismiss: () -> Unit,
) {
    val appContext = LocalContext.current
    val cache = remember { session.mediaCache() }
    val downloader = remember { session.mediaDownloader() }
    // Only the gateway depends on the server, so it alone is rebuilt when serverId changes; the
    // cache and downloader are kept for the whole composition.
    val gateway = remember(context.serverId) { session.mediaGateway(context) }
    // Keying on mediaId discards the previous item's bitmap, file, player, error and flags, and
    // loading restarts as true. Because of this the body shows the loading text, not stale
    // content, for a new item.
    var image by remember(item.mediaId) { mutableStateOf<Bitmap?>(null) }
    var videoFile by remember(item.mediaId) { mutableStateOf<File?>(null) }
    var player by remember(item.mediaId) { mutableStateOf<ExoPlayer?>(null) }
    var error by remember(item.mediaId) { mutableStateOf<String?>(null) }
    var loading by remember(item.mediaId) { mutableStateOf(true) }
    // Keyed on mediaId like the fields above, so each item opens unzoomed.
    var scale by remember(item.mediaId) { mutableStateOf(1f) }
    var offset by remember(item.mediaId) { mutableStateOf(Offset.Zero) }

    LaunchedEffect(item.mediaId) {
        loading = true
        error = null
        // Any exception from the download or player setup becomes the error text, with a fixed
        // fallback when the exception has no message; loading is cleared afterwards in either
        // case.
        runCatching {
            // isImage is checked first, so an item flagged as both takes the image path. An item
            // that is neither loads nothing and sets no error, so the body falls through to the
            // unsupported-type text.
            when {
                item.isImage -> {
                    image = downloader.imageBitmap(
                        mediaId = item.mediaId,
                        refJson = item.refJson,
                        serverId = context.serverId,
                        client = gateway,
                        maxDimension = 2048,
                    )
                }
                item.isVideo -> {
                    val file = downloader.videoFile(
                        mediaId = item.mediaId,
                        refJson = item.refJson,
                        serverId = context.serverId,
                        client = gateway,
                    )
                    // The file is stored before the player is built, so onDispose can still delete
                    // it if building the player throws.
                    videoFile = file
                    player = ExoPlayer.Builder(appContext).build().apply {
                        setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                        // With prepare and playWhenReady set to true, playback starts on its own
                        // once enough data is buffered.
                        prepare()
                        playWhenReady = true
                    }
                }
            }
        }.onFailure { error = it.message ?: "媒体加载失败" }
        loading = false
    }

    DisposableEffect(item.mediaId) {
        // The player is paused, then released and cleared, so the body stops referring to a
        // released player.
        onDispose {
            player?.pause()
            player?.release()
            player = null
            cache.delete(videoFile)
            videoFile = null
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // A local copy of the delegated state allows the smart cast to non-null in the bitmap
            // branch.
            val bitmap = image
            // Branch order sets priority: loading hides everything else, an error hides any
            // content, and an image is chosen before the player.
            when {
                loading -> Text(
                    text = "加载中…",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    style = GatherTheme.typography.body,
                )
                error != null -> Text(
                    text = error.orEmpty(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(GatherDimens.s6),
                    color = Color.White,
                    style = GatherTheme.typography.body,
                    textAlign = TextAlign.Center,
                )
                bitmap != null -> {
                    val state = rememberTransformableState { zoomChange, pan, _ ->
                        scale = (scale * zoomChange).coerceIn(1f, 5f)
                        offset += pan
                    }
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "图片媒体",
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer(
                                scaleX = scale,
                                scaleY = scale,
                                translationX = offset.x,
                                translationY = offset.y,
                            )
                            .transformable(state),
                        contentScale = ContentScale.Fit,
                    )
                }
                player != null -> {
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                this.player = player
                                useController = true
                                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> Text(
                    text = "暂不支持该媒体类型",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    style = GatherTheme.typography.body,
                )
            }
            // It is declared after the content so it draws on top, and it uses the same onDismiss
            // as a dismiss request from the dialog.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(GatherDimens.s4),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "关闭",
                    tint = Color.White,
                )
            }
        }
    }
}
