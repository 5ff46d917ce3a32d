package app.logging

/**
 * An item of RemoteLogAppender's queue: a log entry (MessageItem) or the close marker.
 */
abstract class QueueMessage

/**
 * Queued by RemoteLogAppender.close; the writer thread stops when it reaches it.
 */
class CloseMessage : QueueMessage()
