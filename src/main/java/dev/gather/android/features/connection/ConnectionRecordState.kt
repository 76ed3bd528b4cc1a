/*
 * Integer state codes for connection records; none of them uses 0.
 */
package dev.gather.android.features.connection

object ConnectionRecordState {
    const val PENDING = 1
    const val ACTIVE = 2
    const val REMOVED = 3
}
