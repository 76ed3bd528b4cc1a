package dev.gather.android.designsystem.components

/** [GStatusPill] 색상 톤. */
enum class GStatusTone { Neutral, Brand, Success, Warn, Danger }
