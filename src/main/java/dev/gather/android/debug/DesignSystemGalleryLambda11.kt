package dev.gather.android.debug

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import dev.gather.android.R
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState

// Content of the sample GCard showing an empty state with two no-op actions.
internal object DesignSystemGalleryLambda11 {
  @Composable
  public operator fun ColumnScope.invoke() {
    val image: Int = R.drawable.ic_empty_home
    // Both action callbacks are empty lambdas, so tapping either button has no effect.
    val primaryAction: GEmptyAction = GEmptyAction("去发现", {
    })
    // The third argument is null, and primaryAction is passed before the second action.
    GEmptyState(image, "还没有小组", null, "功能待实现", primaryAction, GEmptyAction("加入小组", {
    }))
  }
}
