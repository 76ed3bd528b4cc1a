/*
 * Shows a markdown image fetched over HTTP. The bytes are downloaded with one shared OkHttpClient
 * on the IO dispatcher, decoded through AvatarCache.decode and drawn at full width. While loading,
 * and after any failure, a 160 dp box showing the alt text takes its place.
 */
package dev.gather.android.designsystem.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// markdown 画像(`![alt](url "title")`)を URL から読み込んで表示する。
// 読み込み中・失敗時は alt を載せたプレースホルダ枠。decode は AvatarCache と共通。
private val client = OkHttpClient()

@Composable
fun MarkdownRemoteImage(
    url: String,
    alt: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // produceState starts at null and restarts when url changes; runCatching turns any request or
    // decode exception into null, so the placeholder stays.
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) { runCatching { load(url) }.getOrNull() }
    }
    val colors = GatherTheme.colors
    // The value is copied to a local so it can be smart-cast to non-null, which a delegated
    // property does not allow.
    val loaded = image
    if (loaded != null) {
        // FillWidth scales the bitmap to the available width and lets the height follow the
        // image's aspect ratio.
        Image(
            bitmap = loaded,
            contentDescription = contentDescription ?: alt,
            modifier = modifier.fillMaxWidth().clip(GatherTheme.shapes.md),
            contentScale = ContentScale.FillWidth,
        )
    } else {
        Box(
            modifier.fillMaxWidth().height(160.dp).clip(GatherTheme.shapes.md).background(colors.prototypeMediaCell),
            contentAlignment = Alignment.Center,
        ) {
            // The alt text is also the image's fallback content description once it loads.
            Text(alt, style = GatherTheme.typography.sub, color = colors.textSecondary, modifier = Modifier.padding(GatherDimens.s3))
        }
    }
}

// http(s) 以外の URL は OkHttp が拒否する(例外 → null)。
private fun load(url: String): ImageBitmap? =
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (response.isSuccessful) AvatarCache.decode(response.body?.bytes()) else null
    }

/**
 * `MarkdownRemoteImage` のプレビュー用 composable。
 */
@Preview
@Composable
private fun MarkdownRemoteImagePreview() {
    GatherTheme {
        MarkdownRemoteImage(
            "http://example.com/a.png",
            "示例",
            Modifier.padding(16.dp),
        )
    }
}
