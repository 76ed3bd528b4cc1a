package dev.gather.android.features.discussion

private class ItemKeyProvider(
  private val key: (Int, Any) -> Any,
  private val items: List<DiscussionItem>,
) : (Int) -> Any {
  /**
   * Both index and item go to key, so keys may use either.
   */
  override fun invoke(index: Int): Any = key(
    index,
    items[index],
  )
}
