/*
 * Runs FileDownloader's update step in the background, passing the task itself, and returns its
 * result, or false on error. prefs.updateInfo.state is 2 while the step runs and 3 afterwards,
 * including after an error or cancellation.
 */
package app.task

import app.settings.AppSettings
import app.settings.FileDownloader

class InstallUpdateTask(private var prefs: AppSettings) : BaseTask() {

    init {
        setStatus("Проверка обновления")
    }

    override fun doInBackground(vararg params: Void?): Boolean =
        installUpdateInBackground()

    private fun installUpdateInBackground(vararg params: Void?): Boolean {
        prefs.updateInfo.state = 2
        var result = false
        try {
            result = FileDownloader(prefs, this).isUpdateRequired()
        } catch (e: Exception) {
            log.error("Ошибка при обновлении ", e)
        }
        prefs.updateInfo.state = 3
        return result
    }

    override fun onCancelled() {
        super.onCancelled()
        prefs.updateInfo.state = 3
    }
}
