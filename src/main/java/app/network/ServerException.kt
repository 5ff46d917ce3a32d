package app.network

/**
 * Thrown by Session calls that the dispatch server refused or that could not reach it.
 */
class ServerException(message: String?, cause: Throwable? = null) : Exception(message, cause)
