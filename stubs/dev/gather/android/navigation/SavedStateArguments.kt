// Stand-in for the Bundle-style read of navigation arguments (Android's NavBackStackEntry.arguments
// is a Bundle; on desktop it is a SavedState): entry.arguments?.getString(name) reads the string
// argument, null when absent. In the navigation package so its callers need no import.
package dev.gather.android.navigation

import androidx.savedstate.SavedState
import androidx.savedstate.read

internal fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }
