/*
 * An exception type that carries only the message passed in.
 */
package no.brareren.tv.network

class SessionInterruptedException(message: String) : Exception(message)
