package no.brareren.tv.network

/**
 * A failed server call. The message is the text shown to the viewer.
 */
class ServerException(message: String) : Exception(message)
