// 相机预览的替身：这里没有相机设备，只画一块占位；若有帧送进 CameraFrames，用 ZXing 解出二维码文本交给 onBarcode。
package dev.gather.android.platform.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.MutableSharedFlow

/** 一帧画面，ARGB 像素按行排列。 */
class CameraFrame(val width: Int, val height: Int, val argb: IntArray)

/** 相机把帧送到这里；没有相机时没有帧。 */
object CameraFrames {
    /**
     * Up to four frames are buffered for slow collectors; with no collector, emitted frames are
     * dropped.
     */
    val frames = MutableSharedFlow<CameraFrame>(extraBufferCapacity = 4)
}

/** onError 报相机打开失败；替身不打开相机，所以不会调用它。 */
@Composable
fun CameraPreview(
    isActive: Boolean,
    onBarcode: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberUpdatedState lets the long-running collector call the latest onBarcode without
    // restarting the effect.
    val onCode by rememberUpdatedState(onBarcode)
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Text("相机预览", color = Color.White.copy(alpha = 0.6f))
    }
    // 只在活动时解码；认不出二维码的帧直接跳过。
    if (isActive) {
        // Keyed on Unit, the collector starts when isActive becomes true and is cancelled when it
        // becomes false, because leaving the if removes the effect.
        LaunchedEffect(Unit) {
            // Every decoded frame calls onBarcode, so one code in view may be reported many times.
            CameraFrames.frames.collect { frame -> decodeQr(frame)?.let(onCode) }
        }
    }
}

internal fun decodeQr(frame: CameraFrame): String? = try {
    // The ARGB pixels are converted to luminance, binarised with HybridBinarizer and read as a QR
    // code.
    val source = RGBLuminanceSource(frame.width, frame.height, frame.argb)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (_: ReaderException) {
    // ReaderException covers frames with no QR code and codes that fail to decode.
    null
}
