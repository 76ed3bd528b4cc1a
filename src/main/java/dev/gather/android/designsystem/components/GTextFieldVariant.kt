package dev.gather.android.designsystem.components

/** Visual variant for [GTextField] and [GTextArea]. */
enum class GTextFieldVariant {
    /**
     * Default variant of GTextArea.
     */
    Flat,

    /**
     * Shown by the Feedback preview sample.
     */
    Boxed,
}
