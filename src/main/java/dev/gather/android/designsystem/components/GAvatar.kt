/*
 * Renders a sized, clipped avatar box that shows one of three contents: a bitmap decoded from
 * bytes, a supplied painter, or the first character of a name. The alias parameters first collapse
 * into one name and one byte array. Size then selects the text style, and shape selects the
 * clipping corner from the theme. The box carries the only accessibility label, since both images
 * pass a null description.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import dev.gather.android.designsystem.media.AvatarCache
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * An avatar: a decoded image, a supplied painter, or the first initial in `brandInk` on `brandSoft`.
 */
@Composable
fun GAvatar(
    initials: String = "",
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    bytes: ByteArray? = null,
    size: GAvatarSize = GAvatarSize.Medium,
    shape: GAvatarShape = GAvatarShape.Circle,
    contentDescription: String? = null,
    // Other names callers use: the fallback text, and the avatar image bytes.
    displayName: String? = null,
    name: String? = null,
    initial: String? = null,
    text: String? = null,
    imageBytes: ByteArray? = null,
    avatarBytes: ByteArray? = null,
    avatar: ByteArray? = null,
) {
    // Only null falls through here. A blank displayName such as "" still beats initials = "Pu",
    // which leaves no visible letter and the fixed fallback label.
    val initials = displayName ?: name ?: initial ?: text ?: initials
    val bytes = bytes ?: imageBytes ?: avatarBytes ?: avatar
    val colors = GatherTheme.colors
    val corner = when (shape) {
        GAvatarShape.Circle -> GatherTheme.shapes.pill
        GAvatarShape.Rounded -> GatherTheme.shapes.md
    }
    val typography = when (size) {
        GAvatarSize.Small -> GatherTheme.typography.body
        GAvatarSize.Medium, GAvatarSize.Row, GAvatarSize.Large -> GatherTheme.typography.title
        GAvatarSize.XLarge, GAvatarSize.XXLarge -> GatherTheme.typography.heading
    }
    // An explicit contentDescription comes first, then the name; the fixed string covers a blank
    // name.
    val description = contentDescription ?: initials.ifBlank { "头像" }
    // remember compares keys with equals, which for ByteArray is identity. A new array with the
    // same content decodes again, while passing the same array skips decoding.
    val imageBitmap = remember(bytes) { AvatarCache.decode(bytes) }
    // A decoded image wins, then a caller-supplied painter, then the initials.
    Box(
        modifier
            .size(size.value)
            .clip(corner)
            .background(colors.brandSoft)
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (painter != null) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // take(1) turns "Pu" into "P". An empty name gives an empty Text over the brandSoft
            // background.
            Text(
                text = initials.take(1),
                color = colors.brandInk,
                maxLines = 1,
                style = typography,
            )
        }
    }
}

/**
 * Previews the initials fallback, which shows "P" on brandSoft.
 */
@Preview
@Composable
private fun GAvatarPreview() {
    GatherTheme {
        Box(Modifier.background(GatherTheme.colors.background).padding(GatherTheme.spacing.s5), contentAlignment = Alignment.Center) {
            GAvatar(initials = "Pu")
        }
    }
}
