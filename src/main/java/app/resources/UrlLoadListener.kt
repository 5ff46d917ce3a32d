/*
 * A single callback that receives each followed URL as a string.
 */
package app.resources

/**
 * Told of every URL a WebView client follows, so the screen can keep its own history.
 */
interface UrlLoadListener {
    fun addToHistory(url: String)
}
