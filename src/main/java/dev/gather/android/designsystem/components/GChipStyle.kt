package dev.gather.android.designsystem.components

/** [GStatusChip] 的样式。 */
enum class GChipStyle { Status }
