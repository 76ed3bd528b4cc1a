/*
 * Launches MainActivity on the design-system debug screen and scrolls to each gallery section by
 * its test tag to prove it is present and shown. It then captures the QR section as an image and
 * decodes it with ZXing. This confirms that the drawn code carries the expected text.
 */
package dev.gather.android.designsystem

import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dev.gather.android.MainActivity
import dev.gather.android.debug.DebugLaunchConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 28: launched with DEBUG_SCREEN=design-system, the gallery shows every section, and its QR card reads back. */
@RunWith(RobolectricTestRunner::class)
class DesignSystemGalleryTest {
    /**
     * Only the compose rule: this launch passes no registry URL, so no stub server is started.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun galleryShowsEverySectionAndAReadableQr() {
        // Started as the app is, with DEBUG_SCREEN=design-system; the activity's content is what it set.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(DebugLaunchConfig.EXTRA_DEBUG_SCREEN, "design-system")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume().get()
        compose.setContent { activity.content!!() }
        val sections = listOf("colors", "type", "buttons", "inputs", "avatars", "cells", "status", "empty", "rich", "qr", "scanner", "sheet", "tabbar")
        // performScrollTo fails when the tag is missing, so each section is proven present before
        // it is checked as displayed.
        for (key in sections) compose.onNodeWithTag("gather.gallery.section.$key").performScrollTo().assertIsDisplayed()

        val qr = compose.onNodeWithTag("gather.gallery.section.qr").performScrollTo().captureToImage().toPixelMap()
        // Flattens the pixel map row by row, with index i at x = i % width and y = i / width; for
        // a width of 200, i = 450 lands at (50, 2).
        val argb = IntArray(qr.width * qr.height) { qr[it % qr.width, it / qr.width].toArgb() }
        // HybridBinarizer turns the luminance into black and white for QRCodeReader, and decode
        // throws if it finds no code.
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, argb)))
        assertEquals("https://example.com/gather", QRCodeReader().decode(bitmap).text)
    }
}
