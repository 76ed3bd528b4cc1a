package dev.gather.android.designsystem.components

/** Shape of a [GAvatar]. */
enum class GAvatarShape { Circle, Rounded }
