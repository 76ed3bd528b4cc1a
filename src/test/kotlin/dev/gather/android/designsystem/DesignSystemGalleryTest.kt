package dev.gather.android.designsystem

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dev.gather.android.debug.DesignSystemGalleryScreen
import dev.gather.android.designsystem.theme.GatherTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 28: the design-system gallery shows every section, and its QR card reads back. */
@RunWith(RobolectricTestRunner::class)
class DesignSystemGalleryTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun galleryShowsEverySectionAndAReadableQr() {
        // As the Activity's setContent does, LocalContext carries the app (its res/ gives the colours).
        compose.setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                GatherTheme { DesignSystemGalleryScreen {} }
            }
        }
        val sections = listOf("colors", "type", "buttons", "inputs", "avatars", "cells", "status", "empty", "rich", "qr", "scanner", "sheet", "tabbar")
        for (key in sections) compose.onNodeWithTag("gather.gallery.section.$key").performScrollTo().assertIsDisplayed()

        val qr = compose.onNodeWithTag("gather.gallery.section.qr").performScrollTo().captureToImage().toPixelMap()
        val argb = IntArray(qr.width * qr.height) { qr[it % qr.width, it / qr.width].toArgb() }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, argb)))
        assertEquals("https://example.com/gather", QRCodeReader().decode(bitmap).text)
    }
}
