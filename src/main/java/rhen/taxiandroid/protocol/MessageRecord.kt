/*
 * Flattens a message record into a MapDataWrapper by adding an index to the end of each field key,
 * so that several messages can share one map. read and write build the same keys and must be given
 * the same index.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class MessageRecord(
    val idx: Int,
    val msgDate: String,
    val title: String,
    val body: String, // body of a message
    val date: Date,
    val senderType: Int
) {

    companion object {
        private const val PARAM_IDX = "idx"
        private const val PARAM_MSG_DATE = "msgDate"
        private const val PARAM_TITLE = "title"
        private const val PARAM_BODY = "body"
        private const val PARAM_DATE = "date"
        private const val PARAM_SENDER_TYPE = "senderType"

        val TYPE_SENDER_DISPATHER = 1
        val TYPE_SENDER_DRIVER = 2

        /**
         * For index 3 the keys are idx3, msgDate3, title3, body3, date3 and senderType3. Absent
         * fields give idx -1, empty strings, the current time and sender type 1, which is
         * TYPE_SENDER_DISPATHER.
         */
        fun read(content: MapDataWrapper, index: Int): MessageRecord {
            val idx = content.getInt(PARAM_IDX + index, -1)
            val msgDate = content.getString(PARAM_MSG_DATE + index, "")
            val title = content.getString(PARAM_TITLE + index, "")
            val body = content.getString(PARAM_BODY + index, "")
            val date = content.getDateTime(PARAM_DATE + index, Date())
            val senderType = content.getInt(PARAM_SENDER_TYPE + index, TYPE_SENDER_DISPATHER)
            return MessageRecord(idx, msgDate, title, body, date, senderType)
        }

        fun write(content: MapDataWrapper, index: Int, msg: MessageRecord) {
            content.putInt(PARAM_IDX + index, msg.idx)
            content.putString(PARAM_MSG_DATE + index, msg.msgDate)
            content.putString(PARAM_TITLE + index, msg.title)
            content.putString(PARAM_BODY + index, msg.body)
            // The date is stored as epoch milliseconds text.
            content.putDateTime(PARAM_DATE + index, msg.date)
            content.putInt(PARAM_SENDER_TYPE + index, msg.senderType)
        }
    }

}
