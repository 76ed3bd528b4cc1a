/*
 * Serializable wrapper for the cached review items, with an empty list by default.
 */
package dev.gather.android.features.review

import kotlinx.serialization.Serializable

@Serializable
internal data class ReviewCacheFile(
    val items: List<CachedReviewItem> = emptyList(),
)
