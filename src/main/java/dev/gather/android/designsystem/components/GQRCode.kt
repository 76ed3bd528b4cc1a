/*
 * Renders a string as a QR code on a rounded qrSurface card. ZXing encodes the text into a bit
 * matrix, which is remembered per text, and a Canvas paints one square for each dark module. The
 * encoder is asked for no margin, so the card's s3 padding forms the quiet zone.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import dev.gather.android.designsystem.Tokens
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 二维码白卡：ZXing 把 [data]（或 [payload]）编码成 QR 矩阵，按模块画在 qrSurface 底上，
 * 卡片内边距充当静区。[size] 是码区边长。
 */
@Composable
fun GQRCode(
    data: String = "",
    modifier: Modifier = Modifier,
    size: Dp = 160.dp,
    contentDescription: String? = null,
    payload: String? = null,
) {
    // payload takes precedence over data when both are supplied.
    val text = payload ?: data
    val colors = GatherTheme.colors
    val matrix = remember(text) {
        // A width and height of 0 make ZXing return the matrix at its natural size of one cell per
        // module; MARGIN 0 drops the built-in quiet zone, and UTF-8 lets non-ASCII text encode.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8"))
    }
    val shape = GatherTheme.shapes.lg
    // The drop shadow is applied only in the light theme.
    val shadow = if (!GatherTheme.isDark) {
        Modifier.shadow(Tokens.Shadow.qr.blur.dp, shape, ambientColor = Color.Black.copy(alpha = Tokens.Shadow.qr.lightOpacity), spotColor = Color.Black.copy(alpha = Tokens.Shadow.qr.lightOpacity))
    } else Modifier
    Box(
        modifier
            .then(shadow)
            .clip(shape)
            .background(colors.qrSurface)
            .padding(GatherDimens.s3)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
    ) {
        Canvas(Modifier.size(size)) {
            // Cell size is the canvas width divided by the module count; for example, a 420 px
            // canvas and a 21-module matrix give 20 px cells that fill the square exactly.
            val cell = this.size.width / matrix.width
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // Set bits are dark modules and are painted in qrForeground; unset modules let
                    // the qrSurface background show through.
                    if (matrix[x, y]) drawRect(colors.qrForeground, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
        }
    }
}
