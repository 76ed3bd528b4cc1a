package dev.gather.core

/**
 * Marker object for constructing "fake" instances of interface implementations
 * of uniffi objects. This can be used when a constructor argument requires an
 * interface implementation rather than a uniffi object, so it is not
 * straightforward to extract one of Rust's existing objects.
 *
 * @suppress
 */
object NoPointer
