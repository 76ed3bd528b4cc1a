/*
 * Collects the app's semantic color tokens that Material's ColorScheme lacks into one immutable
 * value, and builds that value inside composition by resolving each token from an Android color
 * resource. gatherColors() must run in a composable context because colorResource reads the
 * current Context's resources, so the returned colors follow the active configuration, such as
 * night-mode resource qualifiers. Each call builds a fresh GatherColors; because it is a data
 * class, two instances holding the same colors compare equal. @Immutable promises Compose that no
 * field changes after construction, which lets it skip recomposing readers when an equal instance
 * arrives.
 */
package dev.gather.android.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import dev.gather.android.R

/**
 * 色トークンの Android 側アクセサ。実体の値は `res/values/colors.xml` の `gather_color_*`。
 * Semantic colors not in Material's ColorScheme — brand/text/border tokens.
 */
@Immutable
data class GatherColors(
    // ブランド
    val brandPrimary: Color,
    val brandPressed: Color,
    val brandInk: Color,
    val brandSoft: Color,
    val brandLine: Color,
    val brandActiveTab: Color,
    val brandOnPrimary: Color,
    // サーフェス
    val canvas: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val nav: Color,
    val input: Color,
    val surfaceMuted: Color,
    val tabbarBg: Color,
    // テキスト
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textInverse: Color,
    val textLink: Color,
    // 輪郭
    val borderDefault: Color,
    val borderStrong: Color,
    val borderFocus: Color,
    // ステータス
    val statusDanger: Color,
    val statusDangerSoft: Color,
    val statusDangerLine: Color,
    val statusWarn: Color,
    val statusWarnSoft: Color,
    val statusWarnLine: Color,
    val statusSuccess: Color,
    val statusSuccessSoft: Color,
    val statusSuccessLine: Color,
    // スキャナー
    val scannerBg: Color,
    val scannerNav: Color,
    val scannerLine: Color,
    val scannerHint: Color,
    val scannerFrame: Color,
    val scannerResultBg: Color,
    val scannerResultText: Color,
    val scannerResultTextSecondary: Color,
    // QR
    val qrSurface: Color,
    val qrForeground: Color,
    // 媒体プレースホルダ
    val prototypeMediaCell: Color,
    // モーダル overlay scrim
    val overlayScrim: Color,
) {
    // 別名: 画面背景は canvas、入力面は input
    val background: Color get() = canvas
    /**
     * Both aliases are getters with no backing field, declared outside the constructor, so they
     * always return the current instance's canvas and input and take no part in equals, hashCode,
     * toString, copy or the componentN functions. For example, copy(input = c).surfaceInput
     * returns c, and copy(canvas = x).background returns x, without either alias being passed to
     * copy.
     */
    val surfaceInput: Color get() = input
}

/** Compose 側の色アクセサ。各トークンを色リソースから解決する。 */
@Composable
fun gatherColors(): GatherColors = GatherColors(
    brandPrimary = colorResource(R.color.gather_color_brand_primary),
    brandPressed = colorResource(R.color.gather_color_brand_pressed),
    brandInk = colorResource(R.color.gather_color_brand_ink),
    brandSoft = colorResource(R.color.gather_color_brand_soft),
    brandLine = colorResource(R.color.gather_color_brand_line),
    brandActiveTab = colorResource(R.color.gather_color_brand_active_tab),
    brandOnPrimary = colorResource(R.color.gather_color_brand_on_primary),
    canvas = colorResource(R.color.gather_color_canvas),
    surface = colorResource(R.color.gather_color_surface),
    surfaceElevated = colorResource(R.color.gather_color_surface_elevated),
    nav = colorResource(R.color.gather_color_nav),
    input = colorResource(R.color.gather_color_input),
    surfaceMuted = colorResource(R.color.gather_color_surface_muted),
    tabbarBg = colorResource(R.color.gather_color_tabbar_bg),
    textPrimary = colorResource(R.color.gather_color_text_primary),
    textSecondary = colorResource(R.color.gather_color_text_secondary),
    textTertiary = colorResource(R.color.gather_color_text_tertiary),
    textInverse = colorResource(R.color.gather_color_text_inverse),
    textLink = colorResource(R.color.gather_color_text_link),
    borderDefault = colorResource(R.color.gather_color_border_default),
    borderStrong = colorResource(R.color.gather_color_border_strong),
    borderFocus = colorResource(R.color.gather_color_border_focus),
    statusDanger = colorResource(R.color.gather_color_status_danger),
    statusDangerSoft = colorResource(R.color.gather_color_status_danger_soft),
    statusDangerLine = colorResource(R.color.gather_color_status_danger_line),
    statusWarn = colorResource(R.color.gather_color_status_warn),
    statusWarnSoft = colorResource(R.color.gather_color_status_warn_soft),
    statusWarnLine = colorResource(R.color.gather_color_status_warn_line),
    statusSuccess = colorResource(R.color.gather_color_status_success),
    statusSuccessSoft = colorResource(R.color.gather_color_status_success_soft),
    statusSuccessLine = colorResource(R.color.gather_color_status_success_line),
    scannerBg = colorResource(R.color.gather_color_scanner_bg),
    scannerNav = colorResource(R.color.gather_color_scanner_nav),
    scannerLine = colorResource(R.color.gather_color_scanner_line),
    scannerHint = colorResource(R.color.gather_color_scanner_hint),
    scannerFrame = colorResource(R.color.gather_color_scanner_frame),
    scannerResultBg = colorResource(R.color.gather_color_scanner_result_bg),
    scannerResultText = colorResource(R.color.gather_color_scanner_result_text),
    scannerResultTextSecondary = colorResource(R.color.gather_color_scanner_result_text_secondary),
    qrSurface = colorResource(R.color.gather_color_qr_surface),
    qrForeground = colorResource(R.color.gather_color_qr_foreground),
    prototypeMediaCell = colorResource(R.color.gather_color_prototype_media_cell),
    overlayScrim = colorResource(R.color.gather_color_overlay_scrim),
)
