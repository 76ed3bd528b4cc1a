/*
 * Draws a drawable resource as a tinted icon at a fixed square size. Several alias parameters can
 * supply the resource id and the tint, and each group is folded into one value before the icon is
 * drawn.
 */
package dev.gather.android.designsystem.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Gather 图标：drawable 资源图标。
 * 默认尺寸 [GatherDimens.iconLg]，默认色 textPrimary，可覆盖。
 */
@Composable
fun GIcon(
    @DrawableRes iconRes: Int = 0,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    size: Dp = GatherDimens.iconLg,
    color: Color? = null,
    // 调用方的其他写法：资源 id 与着色
    @DrawableRes icon: Int? = null,
    @DrawableRes res: Int? = null,
    @DrawableRes resId: Int? = null,
    @DrawableRes drawable: Int? = null,
    tint: Color? = null,
) {
    // The order is icon, then res, then resId, then drawable, then iconRes.
    val iconRes = icon ?: res ?: resId ?: drawable ?: iconRes
    // tint takes priority over color.
    val color = tint ?: color
    // The size is appended after the caller's modifier, and with no colour given the icon uses
    // textPrimary.
    Icon(
        painter = painterResource(id = iconRes),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = color ?: GatherTheme.colors.textPrimary,
    )
}
