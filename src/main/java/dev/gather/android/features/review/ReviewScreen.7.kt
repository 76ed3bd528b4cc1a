package dev.gather.android.features.review

import android.content.Context
import dev.gather.android.networking.JsonProtocol

private const val preferencesName = "gather_review"

// Review items are cached per server and activity in shared preferences.
private fun loadReviewCache(context: Context, serverId: String, activityId: String): List<CachedReviewItem> {
    val raw = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .getString(reviewCacheKey(serverId, activityId), null)
        ?: return emptyList()
    // Any decode failure, such as a malformed or incompatible cached payload, yields an empty list
    // instead of throwing.
    return runCatching {
        JsonProtocol.json.decodeFromString(ReviewCacheFile.serializer(), raw).items
    }.getOrDefault(emptyList())
}

private fun saveReviewCache(context: Context, serverId: String, activityId: String, items: List<ReviewItemUi>) {
    val raw = JsonProtocol.json.encodeToString(
        ReviewCacheFile.serializer(),
        ReviewCacheFile(items.map(CachedReviewItem::from)),
    )
    // The whole list replaces the previous entry, and apply() writes to disk asynchronously.
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .edit()
        .putString(reviewCacheKey(serverId, activityId), raw)
        .apply()
}

/**
 * Server "s1" and activity "a2" give "review_cache_s1_a2".
 */
private fun reviewCacheKey(serverId: String, activityId: String): String =
    "review_cache_${serverId}_$activityId"
