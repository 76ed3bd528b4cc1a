package dev.gather.android.features.discussion

private class ItemContentTypeProvider(
  private val items: List<DiscussionItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The item is still read, but no content type is assigned.
    items[index]
    // A null content type makes all items compatible for composition reuse.
    return null
  }
}
