/*
 * Holds fixed dp sizes for spacing, strokes, icons and bar heights in one singleton that
 * non-composable code can read, plus one plain Int motion value and capitalised aliases.
 */
package dev.gather.android.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.dp

/**
 * 寸法トークン(間隔・線・アイコン・高さ)。
 */
@Immutable
object GatherDimens {
    // 間隔スケール
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 20.dp
    val s6 = 24.dp
    val s7 = 32.dp
    val s8 = 40.dp
    val s9 = 48.dp
    val s10 = 64.dp

    // 骨格の線・アイコン
    val hairline = 0.5.dp
    val border = 1.dp
    val iconSm = 16.dp
    val iconMd = 20.dp
    val iconLg = 24.dp
    val iconTab = 23.dp
    val iconEmpty = 34.dp

    // コントロール・行・バーの高さ
    val controlHeight = 44.dp
    val touch = 48.dp
    val row = 56.dp
    val tabbar = 58.dp
    val navbar = 44.dp

    /**
     * This is a plain Int, not Dp, unlike every other token here, so no unit is attached to it.
     */
    val motionFast = 150

    // 大文字の別名(呼び出し側の別表記)。上の小文字トークンを指す(JVM 上の getter 名は衝突を避けて別名)
    @get:JvmName("getS1Alias") val S1 get() = s1
    /**
     * JvmName is needed because s2 and S2 would both compile to a getter named getS2 and clash on
     * the JVM.
     */
    @get:JvmName("getS2Alias") val S2 get() = s2
    @get:JvmName("getS3Alias") val S3 get() = s3
    @get:JvmName("getS4Alias") val S4 get() = s4
    @get:JvmName("getS8Alias") val S8 get() = s8
    @get:JvmName("getHairlineAlias") val Hairline get() = hairline
    @get:JvmName("getBorderAlias") val Border get() = border
    @get:JvmName("getIconEmptyAlias") val IconEmpty get() = iconEmpty
    @get:JvmName("getControlHeightAlias") val ControlHeight get() = controlHeight
}
