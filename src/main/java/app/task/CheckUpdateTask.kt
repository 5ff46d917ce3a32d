package app.task

import app.settings.AppSettings
import app.settings.UpdateChecker

class CheckUpdateTask(private var prefs: AppSettings) : BaseTask() {

    init {
        setStatus("Проверка обновления")
    }

    override fun doInBackground(vararg params: Void?): Boolean =
        checkUpdateInBackground()

    private fun checkUpdateInBackground(vararg params: Void?): Boolean {
        // updateInfo state is 1 during the check and 3 after it, even when the check throws;
        // false is returned then.
        prefs.updateInfo.state = 1
        var result = false
        try {
            result = UpdateChecker(prefs).isUpdateAvailable()
        } catch (e: Exception) {
            log.error("Ошибка при обновлении ", e)
        }
        prefs.updateInfo.state = 3
        return result
    }
}
