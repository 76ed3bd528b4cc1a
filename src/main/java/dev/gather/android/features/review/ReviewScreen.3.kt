package dev.gather.android.features.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.R
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.theme.GatherTheme

// Square cell with a plus icon and an upload label; clicking it calls onClick.
@Composable
internal fun UploadCell(
    onClick: () -> Unit,
) {
    // aspectRatio(1f) derives height from the incoming width, so the cell stays square only when
    // the parent gives it a bounded width. The testTag "review.upload" is the handle UI tests use
    // to find and click this cell.
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
                .clickable(onClick = onClick)
                .testTag("review.upload"),
        contentAlignment = Alignment.Center,
    ) {
        // The Box centres this Column, so icon and label sit together in the middle with the icon
        // above.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GIcon(R.drawable.ic_content_plus, null, tint = GatherTheme.colors.brandPrimary)
            Text("上传", color = GatherTheme.colors.brandInk, style = GatherTheme.typography.mini)
        }
    }
}
