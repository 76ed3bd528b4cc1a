/*
 * Enumerates the check-in phases, from Loading through the role and outcome phases to Error.
 */
package dev.gather.android.features.checkin

enum class CheckinPhase { Loading, Member, CheckedIn, Manual, Organizer, Closed, Terminal, Error }
