/*
 * Integer codes for where a connection record came from.
 */
package dev.gather.android.features.connection

object ConnectionRecordSource {
    const val CO_PRESENCE = 0
    const val FACE_TO_FACE = 1
}
