/*
 * Asks the current Session about a fiscal check every 500 ms until the answer is Success or Error.
 * It then stores that answer in result and returns true; cancellation ends polling with false.
 */
package app.task

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse.FiscalCheckResult

/**
 * Таск, опрашивающий состояние фискального чека
 */
class FiscalCheckTask(private val create: Boolean) : BaseTask() {

    init {
        setStatus("Создание чека")
    }

    /**
     * Результат фискального чека (успех или ошибка)
     */
    var result: FiscalCheckResult? = null
        private set

    override fun doInBackground(vararg params: Void?): Boolean =
        pollFiscalCheck()

    private fun pollFiscalCheck(vararg params: Void?): Boolean {
        while (!isCancelled) {
            try {
                val response = Session.current()?.fiscalCheck(create)
                // A null session, a null response or any other result keeps polling; errors from
                // the call are logged and retried.
                when (val checkResult = response?.result) {
                    is FiscalCheckResult.Success, is FiscalCheckResult.Error -> {
                        this.result = checkResult
                        return true
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                log.error("Ошибка при запросе состояния фискального чека ", e)
            }
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // An interrupt, as from cancel(true), is only logged; the loop then checks
                // isCancelled.
                log.warn("Interrupted", e)
            }
        }
        return false
    }


}
