/*
 * Ties one running BaseTask to a ProgressDialog. It listens to the task, shows the dialog and its
 * progress, and reports the task to a TaskCallback in three cases: when the task finishes, when it
 * is cancelled from the dialog, or when startTask replaces it. detachTask and restoreTask let the
 * same task move to a new controller, which then receives the task's current status again.
 */
package app.task

import android.app.ProgressDialog
import android.content.DialogInterface

class DialogTaskController(
    private val mTaskCompleteListener: TaskCallback,
    pd: ProgressDialog?
) : TaskProgressListener, DialogInterface.OnCancelListener {
    private var progressDialog: ProgressDialog? = pd
    var task: BaseTask? = null
        private set

    init {
        // The constructor requires a non-null dialog.
        progressDialog!!.setOnCancelListener(this)
    }

    override fun onFinished() {
        try {
            progressDialog!!.dismiss()
        } catch (_: Exception) {
        }
        mTaskCompleteListener.onTaskDone(task!!)
        task = null
    }

    override fun onProgress(message: String, progress: Int) {
        if (task == null) {
            return
        }
        progressDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
        // Progress is applied only for values other than -1 (no number) and 0.
        if (progress != -1 && progress != 0) {
            progressDialog?.let {
                if (it.isShowing) {
                    it.progress = progress
                }
            }
        }
    }

    fun restoreTask(instance: Any) {
        if (instance is BaseTask) {
            task = instance
            instance.setListener(this)
        }
    }

    fun detachTask(): Any? {
        task?.setListener(null)
        return task
    }

    fun startTask(asyncTask: BaseTask, pd: ProgressDialog) {
        if (task != null) {
            // Any running task is cancelled and reported done before the new one starts.
            task!!.cancel(true)
            mTaskCompleteListener.onTaskDone(task!!)
            task = null
        }

        progressDialog = pd
        progressDialog!!.setOnCancelListener(this)
        task = asyncTask
        task!!.setListener(this)
        asyncTask.execute()
    }

    override fun onCancel(dialog: DialogInterface) {
        if (task != null) {
            task!!.cancel(true)
            mTaskCompleteListener.onTaskDone(task!!)
        }
        task = null
    }
}
