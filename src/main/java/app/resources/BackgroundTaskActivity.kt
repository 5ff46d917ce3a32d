package app.resources

import android.app.ProgressDialog
import android.os.Handler
import kotlin.concurrent.thread
import rhen.taxiandroid.ngui.BaseActivity

/**
 * Базовый класс для Activity с фоновыми задачами
 */
abstract class BackgroundTaskActivity : BaseActivity() {

    private val handler = Handler()
    private var progressDialog: ProgressDialog? = null
    /**
     * Read on the worker thread and on the main thread, so a result is never delivered after
     * onDestroy.
     */
    private var isDestroyed = false

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
        // Drops results that are already posted but not yet run, so the dialog is closed here.
        handler.removeCallbacksAndMessages(null)
        hideProgressDialog()
    }

    /**
     * Запуск фоновой задачи
     */
    fun startBackgroundTask(showProgress: Boolean = true) {
        if (isDestroyed) return

        if (showProgress) {
            showProgressDialog()
        }

        // Each call starts a new thread, and concurrent calls are not serialized.
        thread {
            val result = runTask()
            if (!isDestroyed) {
                handler.post {
                    // Checked again because the activity can be destroyed between the post and the
                    // run.
                    if (!isDestroyed) {
                        onTaskResult(result)
                        // The result is handled before the dialog is hidden.
                        hideProgressDialog()
                    }
                }
            }
        }
    }

    /**
     * Задача для выполнения в фоновом потоке
     */
    protected abstract fun runTask(): Any?

    /**
     * Обработка результата для обновления UI
     */
    protected abstract fun onTaskResult(result: Any?)

    /**
     * Показать ProgressDialog
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
        }
        progressDialog!!.apply {
            setMessage("Загрузка данных...")
            isIndeterminate = true
            // Cancelling only closes the dialog. The task keeps running and onTaskResult is still
            // called.
            setCancelable(true)
            show()
        }
    }

    /**
     * Скрыть ProgressDialog
     */
    private fun hideProgressDialog() {
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (e: Exception) {
                // Игнорируем ошибки при закрытии диалога
            }
            // Cleared even if dismiss throws, so the next show creates a new dialog.
            progressDialog = null
        }
    }
}
