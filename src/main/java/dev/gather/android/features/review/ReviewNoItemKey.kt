package dev.gather.android.features.review

// Default content type for grid items: none.
internal object ReviewNoItemKey : (Any?) -> Any? by ({ null })
