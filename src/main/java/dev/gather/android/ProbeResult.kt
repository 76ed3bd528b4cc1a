package dev.gather.android

/** Outcome of a single probe: whether it passed, a detail message and its duration in milliseconds. */
data class ProbeResult(val name: String, val passed: Boolean, val detail: String, val ms: Long)
