package dev.gather.android.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic colors not in Material's ColorScheme — brand/text/border tokens.
 */
data class GatherColors(
    // Brand
    val brandPrimary: Color,
    val brandPressed: Color,
    val brandInk: Color,
    val brandSoft: Color,
    val brandLine: Color,
    val brandActiveTab: Color,
    val brandOnPrimary: Color,
    // Surfaces
    val canvas: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val nav: Color,
    val input: Color,
    val surfaceMuted: Color,
    val tabbarBg: Color,
    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textInverse: Color,
    val textLink: Color,
    // Border / focus
    val borderDefault: Color,
    val borderStrong: Color,
    val borderFocus: Color,
    // Status (foreground, soft tint bg, tint border)
    val statusDanger: Color,
    val statusDangerSoft: Color,
    val statusDangerLine: Color,
    val statusWarn: Color,
    val statusWarnSoft: Color,
    val statusWarnLine: Color,
    val statusSuccess: Color,
    val statusSuccessSoft: Color,
    val statusSuccessLine: Color,
    // Scanner screen
    val scannerBg: Color,
    val scannerNav: Color,
    val scannerLine: Color,
    val scannerHint: Color,
    val scannerFrame: Color,
    val scannerResultBg: Color,
    val scannerResultText: Color,
    val scannerResultTextSecondary: Color,
    // QR canvas
    val qrSurface: Color,
    val qrForeground: Color,
    val prototypeMediaCell: Color,
    val overlayScrim: Color,
)
