package dev.gather.android.designsystem.components

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

/** 组件预览：浅色与深色各一份。 */
@Preview(name = "Light", showBackground = true)
@Preview(name = "Dark", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class GatherPreviews

/** [GatherPreviews] 的另一个名字。 */
typealias PreviewGather = GatherPreviews
