/*
 * AsyncTask base class that keeps a status text and passes progress and completion to one
 * TaskProgressListener on the UI thread. It remembers the result, so a listener attached later
 * still learns that the task finished.
 */
package app.task

import android.os.AsyncTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseTask : AsyncTask<Void, String, Boolean>() {
    private var result: Boolean? = null
    private var listener: TaskProgressListener? = null
    private var status = "starting"
    protected val log: Logger = LoggerFactory.getLogger(javaClass)

    protected open fun onResult(result: Boolean?) {
        this.result = result
        listener?.onFinished()
        listener = null
    }

    protected open fun handleProgress(vararg values: String) {
        status = values[0]
        var progress = -1
        try {
            // A missing or non-numeric second value leaves progress at -1.
            progress = values[1].toInt()
        } catch (_: Exception) {
        }
        if (listener != null) listener!!.onProgress(status, progress)
    }

    fun reportProgress(progress: Long) {
        publishProgress(status, progress.toString())
    }

    protected fun setStatus(status: String) {
        this.status = status
    }

    fun setListener(listener: TaskProgressListener?) {
        this.listener = listener
        // A new listener gets the current status with progress -1 at once, and also onFinished if
        // a result is already stored.
        listener?.let { newListener ->
            newListener.onProgress(status, -1)
            result?.let {
                newListener.onFinished()
            }
        }
    }

    override fun onCancelled() {
        listener = null
    }

    override fun onPostExecute(result: Boolean?) {
        onResult(result)
    }

    override fun onProgressUpdate(vararg values: String) {
        handleProgress(*values)
    }
}
