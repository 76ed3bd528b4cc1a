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
     * A plain Int with no unit, unlike the Dp tokens around it.
     */
    val motionFast = 150
}
