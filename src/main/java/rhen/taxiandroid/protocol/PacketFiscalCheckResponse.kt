/*
 * Reports the state of a fiscal receipt request as one of three outcomes. writeUniversalInternal
 * flattens the sealed result into a numeric status plus URL and error-message strings, and of
 * rebuilds the result from that status. The status codes 1, 2 and 3 must therefore stay the same
 * on both sides.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Ответ на запрос фискального чека
 */
data class PacketFiscalCheckResponse(
    /** Статус окончания */
    val result: FiscalCheckResult
) : AbstractPacketUniversal() {

    /**
     * Sealed, so the when in writeUniversalInternal covers every case without an else branch.
     */
    sealed interface FiscalCheckResult {
        /** В процессе */
        object InProgress : FiscalCheckResult
        /** Удача */
        data class Success(val url: String) : FiscalCheckResult
        /** Ошибка */
        data class Error(val errMsg: String?) : FiscalCheckResult
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // Only the string that belongs to the status carries data, and the other is written empty;
        // a null error message also becomes empty.
        val (state, fiscalurl, fiscalerrmsg) = when (result) {
            FiscalCheckResult.InProgress -> {
                Triple(FISCAL_STATUS_INPROGRESS, "", "")
            }
            is FiscalCheckResult.Success -> {
                Triple(FISCAL_STATUS_SUCCESS, result.url, "")
            }
            is FiscalCheckResult.Error -> {
                Triple(FISCAL_STATUS_ERROR, "", result.errMsg ?: "")
            }
        }

        out_.putInt(FISCAL_STATUS, state)
        out_.putString(FISCAL_URL, fiscalurl)
        out_.putString(FISCAL_ERRMSG, fiscalerrmsg)
    }

    companion object {
        private const val FISCAL_STATUS_INPROGRESS = 1
        private const val FISCAL_STATUS_SUCCESS = 2
        private const val FISCAL_STATUS_ERROR = 3

        private const val FISCAL_STATUS = "FISCALSTATUS"
        private const val FISCAL_URL = "FISCALURL"
        private const val FISCAL_ERRMSG = "FISCALERRMSG"

        /**
         * Разбор потока в объект
         * @param in_ входной поток
         * @return результат разбора
         */
        @Throws(IOException::class)
        fun of(
            in_: DataInputStream
        ): PacketFiscalCheckResponse {
            val pclmdw = getMapDataWrapper(in_)

            // A missing status falls back to the error code, so an absent status decodes as Error.
            val state = pclmdw.getInt(FISCAL_STATUS, FISCAL_STATUS_ERROR)
            // Empty strings become null here, which undoes the empty placeholders written by
            // writeUniversalInternal.
            val url = pclmdw.getString(FISCAL_URL, "").let { if (it.isEmpty()) null else it }
            val errmsg = pclmdw.getString(FISCAL_ERRMSG, "").let { if (it.isEmpty()) null else it }

            val result = when (state) {
                FISCAL_STATUS_INPROGRESS -> FiscalCheckResult.InProgress
                // A Success written with an empty URL comes back with a fixed fallback URL rather
                // than an empty one.
                FISCAL_STATUS_SUCCESS -> FiscalCheckResult.Success(url ?: "https://invalid.url/")
                // An Error written with a null or empty message comes back with errMsg null, and
                // any unknown status code also maps to Error(null).
                FISCAL_STATUS_ERROR -> FiscalCheckResult.Error(errmsg)
                else -> FiscalCheckResult.Error(null)
            }

            return PacketFiscalCheckResponse(result)
        }
    }
}
