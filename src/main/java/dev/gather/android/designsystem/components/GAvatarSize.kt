package dev.gather.android.designsystem.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// MARK: - Avatar 32 / 44 / 48 / 56 / 64
enum class GAvatarSize(val value: Dp) {
    /**
     * Each value is the avatar edge length: 32, 44, 48, 56 or 64 dp. Row is the list-row avatar
     * (44 dp, so a row's 16 dp inset + avatar + 12 dp gap puts its divider at 72 dp).
     */
    Small(32.dp), Medium(44.dp), Row(44.dp), Large(48.dp),
    XLarge(56.dp), XXLarge(64.dp)
}
