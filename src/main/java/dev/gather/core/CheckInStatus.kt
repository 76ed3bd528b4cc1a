/*
 * Lists the check-in states an attendance record can be in.
 */
package dev.gather.core

enum class CheckInStatus {
    NOT_CHECKED_IN,
    CHECKED_IN,
    MANUAL,
    TERMINAL,
    ;

    companion object
}
