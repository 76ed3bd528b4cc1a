package dev.gather.android.features.review

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Gives each index the span chosen for its item; an out-of-range index throws.
 */
internal class ReviewItemSpan(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan by ({ scope, index -> span(scope, items[index]) })
