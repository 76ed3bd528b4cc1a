/*
 * Screen choice from the debug extra; unrecognized values become Tabs.
 */
package dev.gather.android.debug

enum class DebugScreen {
    Tabs,
    Probe,
    DesignSystem,
}
