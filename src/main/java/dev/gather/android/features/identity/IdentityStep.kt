/*
 * Names the identity flow's four steps as a closed set.
 */
package dev.gather.android.features.identity

internal enum class IdentityStep { Welcome, Backup, Restore, Recover }
