package dev.gather.android.designsystem.components

/**
 * Button size variants.
 *   Regular uses the theme control height; Small and Inline are 36dp tall,
 *   Inline with the tightest padding.
 */
enum class GButtonSize { Regular, Small, Inline }
