/*
 * Shows the message history from the session as a single-column list of chat bubbles, themed by
 * the day or night preference, with a button that opens the message templates screen. onCreate
 * builds the layout and starts a load, and onResume starts another. runTask fetches the history.
 * The list that arrives in onTaskResult goes to showResult, which closes the screen on null.
 * Otherwise showMessages fills one adapter, created on first use, and scrolls to the last record.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.BackgroundTaskActivity
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds
import rhen.taxiandroid.protocol.MessageRecord
import java.text.SimpleDateFormat

class frmMessageHistory : BackgroundTaskActivity() {

    val views = mutableMapOf<Int, View?>()

    /**
     * getOrPut stores every non-null view, so later calls skip the view lookup; a null result is
     * not kept, because getOrPut treats a stored null as absent and looks it up again next time.
     */
    fun findCachedView(id: Int): View? {
        return views.getOrPut(id) {
            findViewById<View>(id)
        }
    }

    private var messageAdapter: MessageAdapter? = null

    /**
     * Uses the default locale and time zone; for example, 5 March at 14:07 prints as "05.03
     * 14:07".
     */
    private val dateFormat = SimpleDateFormat("dd.MM HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_message_history)

        (findCachedView(ViewIds.newMessageButton) as Button).setOnClickListener(::openMessageList);

        (findCachedView(ViewIds.rootLayout) as LinearLayout).setBackgroundColor(
                if (!prefs.isDayTheme())
                    Color.parseColor("#5F5F5F")
                else
                    resources.getColor(ColorRes.baseColor))

        (findCachedView(ViewIds.titleText) as TextView).setBackgroundColor(
                if (!prefs.isDayTheme())
                    resources.getColor(ColorRes.headerColor)
                else
                    Color.parseColor("#444444"));

        // onResume also runs right after onCreate, so a first open starts this load and then the
        // one in onResume.
        startBackgroundTask();
    }

    override fun onResume() {
        super.onResume()
        // Reloads when the driver comes back, e.g. after sending a message from here.
        startBackgroundTask(false)
    }

    /**
     * The cast is unchecked, so a result of any other type fails only when the list is read.
     */
    override fun onTaskResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        showResult(result as List<MessageRecord>?)
    }

    /**
     * A null list ends the screen; an empty list stays open and shows the no-data text.
     */
    protected fun showResult(result: List<MessageRecord>?) {
        if (result == null)
            finish()
        else
            showMessages(result)
    }

    private fun openMessageList(view: View) {
        startActivity(Intent(baseContext, frmMessageList::class.java))
    }

    fun onClickBtnCansel(view: View) {
        finish();
    }

    /**
     * Whatever the session returns is handed on as the list to display.
     */
    override fun runTask(): List<MessageRecord> {
        return session.getMessageHistory()
    }

    private fun showMessages(messages: List<MessageRecord>) {

        (findCachedView(ViewIds.gridView) as GridView).numColumns = 1;

        // The adapter is created once and set on the grid once; later reloads only swap its list,
        // so the grid keeps the same adapter.
        if (messageAdapter == null) {
            messageAdapter = MessageAdapter();
            (findCachedView(ViewIds.gridView) as GridView).adapter = messageAdapter
        }

        // setMessages replaces the list reference, and notifyDataSetChanged makes the grid re-read
        // getCount and getView.
        messageAdapter?.also {
            it.setMessages(messages)
            it.notifyDataSetChanged()
        }

        // With 3 records the grid scrolls to index 2, placing the last record at the top edge
        // (offset 0) with a zero duration.
        if (messages.size == 0) {
            (findCachedView(ViewIds.noDataText) as TextView).text = "НЕТ ДАННЫХ"
            (findCachedView(ViewIds.noDataText) as TextView).visibility = View.VISIBLE
        } else {
            (findCachedView(ViewIds.noDataText) as TextView).visibility = View.GONE
            (findCachedView(ViewIds.gridView) as GridView).smoothScrollToPositionFromTop(messages.size - 1, 0, 0);
        }
    }

    /**
     * Builds each row from the current list; getView chooses between two item layouts by sender
     * type.
     */
    inner class MessageAdapter : BaseAdapter() {

        private var messages: List<MessageRecord> = listOf();

        override fun getItem(position: Int): MessageRecord {
            return messages[position];
        }

        fun setMessages(texts: List<MessageRecord>) {
            this.messages = texts;
        }

        /**
         * Every row reports id 0, so row ids cannot tell records apart.
         */
        override fun getItemId(position: Int): Long {
            return 0;
        }

        override fun getCount(): Int {
            return messages.size;
        }

        /**
         * The recycled view argument is ignored, so every call inflates a fresh row.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val message = messages[position];

            val fromDispatcher = message.senderType == MessageRecord.TYPE_SENDER_DISPATHER;

            val result: View

            if (fromDispatcher) {
                result = layoutInflater.inflate(LayoutRes.message_item_dispatcher, null);
            } else {
                result = layoutInflater.inflate(LayoutRes.message_item_own, null);
            }

            val bodyTextView: TextView = result.findViewById(ViewIds.bodyText);
            val displayMetrics = DisplayMetrics()
            // Multiplying before dividing keeps the integer math from collapsing: a 1080 px wide
            // screen gives 1080 * 4 / 5 = 864 px, whereas 4 / 5 alone would be 0.
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            // Set max width to (4/5)-th of the screen
            bodyTextView.setMaxWidth(displayMetrics.widthPixels * 4 / 5)

            (result.findViewById(ViewIds.titleText) as TextView).setText(
                if (fromDispatcher) "Диспечер:"
                else "Вы:");

            (result.findViewById(ViewIds.bodyText) as TextView).setText(message.body);
            (result.findViewById(ViewIds.dateText) as TextView).setText(dateFormat.format(message.date));

            // Night theme uses the alternative bubble drawables with baseColor text; day theme
            // uses the plain bubbles with textColor text, for the title, body and date alike.
            if (!prefs.isDayTheme()) {
                if (fromDispatcher)
                    (result.findViewById(ViewIds.bubbleLayout) as LinearLayout).setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleDispatcherAlt))
                else
                    (result.findViewById(ViewIds.bubbleLayout) as LinearLayout).setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleOwnAlt))

                (result.findViewById(ViewIds.titleText) as TextView).setTextColor(resources.getColor(ColorRes.baseColor));
                (result.findViewById(ViewIds.bodyText) as TextView).setTextColor(resources.getColor(ColorRes.baseColor));
                (result.findViewById(ViewIds.dateText) as TextView).setTextColor(resources.getColor(ColorRes.baseColor));
            } else {
                if (fromDispatcher)
                    (result.findViewById(ViewIds.bubbleLayout) as LinearLayout).setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleDispatcher))
                else
                    (result.findViewById(ViewIds.bubbleLayout) as LinearLayout).setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleOwn))

                (result.findViewById(ViewIds.titleText) as TextView).setTextColor(resources.getColor(ColorRes.textColor));
                (result.findViewById(ViewIds.bodyText) as TextView).setTextColor(resources.getColor(ColorRes.textColor));
                (result.findViewById(ViewIds.dateText) as TextView).setTextColor(resources.getColor(ColorRes.textColor));
            }

            return result;
        }
    }

}
