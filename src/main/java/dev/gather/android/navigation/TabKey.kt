/*
 * Defines the bottom tabs, each with a route prefix, label, icon and test tag, and maps route
 * strings or extra values back to a tab.
 */
package dev.gather.android.navigation

import androidx.annotation.DrawableRes

import dev.gather.android.R

enum class TabKey(
    val route: String,
    val title: String,
    @DrawableRes val icon: Int,
    val testTag: String,
) {
    Home("home", "首页", R.drawable.ic_tab_home, "gather.tab.home"),
    Activities("activities", "活动", R.drawable.ic_tab_activities, "gather.tab.activities"),
    Friends("friends", "好友", R.drawable.ic_tab_friends, "gather.tab.friends"),
    Mine("mine", "我的", R.drawable.ic_tab_mine, "gather.tab.mine");

    /**
     * Mine gives mine/root.
     */
    val startRoute: String
        get() = "$route/root"

    companion object {
        // Matches a tab's own route or any route nested below it.
        fun fromRoute(route: String?): TabKey? =
            when {
                // Null or whitespace-only routes match nothing, and minefield matches no tab
                // because nesting needs the slash.
                route.isNullOrBlank() -> null
                else -> entries.firstOrNull { route == it.route || route.startsWith("${it.route}/") }
            }

        /**
         * Trims and lowercases first, so " Friends " gives Friends, and null or unknown values
         * fall back to Home.
         */
        fun fromExtra(value: String?): TabKey =
            entries.firstOrNull { it.route == value?.trim()?.lowercase() } ?: Home
    }
}
