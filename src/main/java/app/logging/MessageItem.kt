/*
 * Holds one message text with a numeric timestamp as a QueueMessage.
 */
package app.logging

data class MessageItem(val message: String, val timeStamp: Long) : QueueMessage()
