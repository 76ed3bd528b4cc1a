package dev.gather.android.designsystem.components

/** 数字气泡配色 Token。 */
enum class GBadgeTone { Danger, Neutral, Brand }
