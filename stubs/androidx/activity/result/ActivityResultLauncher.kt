// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity, Google's Maven
// only): what a caller launches with an input; ManagedActivityResultLauncher is the one the app gets.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
