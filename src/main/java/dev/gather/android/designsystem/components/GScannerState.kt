/*
 * A closed set of scanner screen states; Result carries a title and an optional message.
 */
package dev.gather.android.designsystem.components

/** [GScanner] 的三种画面：取景中、无相机权限、识别结果。 */
sealed interface GScannerState {
    data object Scanning : GScannerState
    data object PermissionDenied : GScannerState
    data class Result(val title: String, val message: String? = null) : GScannerState
}
