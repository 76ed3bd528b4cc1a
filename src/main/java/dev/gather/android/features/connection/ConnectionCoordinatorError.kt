/*
 * Exception type that carries only a message, with no cause.
 */
package dev.gather.android.features.connection

class ConnectionCoordinatorError(message: String) : Exception(message)
