/*
 * Exception that carries only a message string, with no cause attached.
 */
package dev.gather.core

class InternalException(message: String) : Exception(message)
