package dev.gather.android.features.review

/**
 * Maps a grid index to its item's key; an out-of-range index throws.
 */
internal class ReviewItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? by ({ key(items[it]) })
