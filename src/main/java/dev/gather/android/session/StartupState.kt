/*
 * Startup phases the session moves through. Error carries the user-facing message for a failed
 * start or a failed profile load.
 */
package dev.gather.android.session

sealed interface StartupState {
  data object Bootstrapping : StartupState
  data object NeedsIdentity : StartupState
  data object NeedsBackup : StartupState
  data object NeedsProfile : StartupState
  data object Tabs : StartupState
  data class Error(val message: String) : StartupState
}
