/*
 * Two callbacks: onProgress with a status text and a number, and onFinished at the end.
 */
package app.task

/**
 * Receives a BaseTask's progress (status text and amount) and its end.
 */
interface TaskProgressListener {
    fun onFinished()
    fun onProgress(status: String, value: Int)
}
