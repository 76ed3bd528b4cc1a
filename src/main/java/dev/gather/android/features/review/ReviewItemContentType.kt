package dev.gather.android.features.review

/**
 * Maps a grid index to its item's content type; out-of-range indices throw.
 */
internal class ReviewItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? by ({ contentType(items[it]) })
