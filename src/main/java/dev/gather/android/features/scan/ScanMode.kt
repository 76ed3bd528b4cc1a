/*
 * Names the two modes a scan can run in: Unified and Checkin.
 */
package dev.gather.android.features.scan

enum class ScanMode { Unified, Checkin }
