package dev.gather.android.designsystem.components

/**
 * Button style variants:
 *   - Primary  → filled, brand colours
 *   - Secondary → outlined on the surface colour
 *   - Text → text button in the link colour
 */
enum class GButtonStyle { Primary, Secondary, Text }
