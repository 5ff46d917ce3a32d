/*
 * Compile-time constants, so every user inlines the same name and version.
 */
package app.settings

/**
 * Name and version of the database in which EventStore keeps the last client event.
 */
object EventsDatabase {
    const val databaseName = "events.db"
    const val databaseVersion = 1
}
