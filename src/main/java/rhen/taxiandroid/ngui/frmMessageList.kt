/*
 * Lets the driver pick a message from the templates stored in prefs, or type one when custom text
 * is allowed, then confirm it before it is used. A template tap stores its text in selectedText
 * and opens the confirmation screen. The custom entry opens the text input screen, whose result
 * fills selectedText and then opens the confirmation. A confirmed text either opens the dialer
 * with the order's phone or is sent to the server, and the screen closes. selectedText is saved
 * across recreation so that it survives until the confirmation result comes back.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds

class frmMessageList : BaseActivity() {

    val views = mutableMapOf<Int, View?>()

    /**
     * Non-null views are kept after the first lookup; a null one is looked up again on each call,
     * because getOrPut does not keep null values.
     */
    fun findCachedView(id: Int): View? {
        return views.getOrPut(id) {
            findViewById<View>(id)
        }
    }

    private lateinit var buttonAdapter: MessageButtonAdapter

    /**
     * The two request codes tell onActivityResult whether a result came from the input screen or
     * from the confirmation.
     */
    private val inputRequestCode = 1;

    private val confirmRequestCode = 2;

    /**
     * Holds the text between choosing and confirming; onActivityResult reads it only after the
     * confirmation returns.
     */
    private var selectedText = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the text lets a confirmation that returns after the activity was recreated
        // still act on the chosen message.
        selectedText = savedInstanceState?.getString("selectedText") ?: ""

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(LayoutRes.frm_message_list)

        showMessageButtons(prefs.getMessageTemplates());

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedText", selectedText)
    }

    /**
     * Each template becomes one MessageData, in prefs order, with the optional custom entry last.
     */
    private fun showMessageButtons(messages: Array<String>) {

        (findCachedView(ViewIds.gridView) as GridView).numColumns = 1;

        buttonAdapter = MessageButtonAdapter(this);
        var messageList: MutableList<MessageData> =
                messages.map { MessageData(it) }.toMutableList();

        // Only this appended entry carries isInputCustomText = true, so it alone opens the input
        // screen.
        if (prefs.isCustomMessageAllowed()) {
            messageList.add(MessageData("Другое", true));
        }

        buttonAdapter.setMessages(messageList);
        (findCachedView(ViewIds.gridView) as GridView).apply {
            adapter = buttonAdapter;

            onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->

                Toast.makeText(
                        this@frmMessageList,
                        "Выбран пункт списка: " + (view as Button).text, 2000).show()

            }
        }

        (findCachedView(ViewIds.noDataText) as TextView).also {

            // The check covers the custom entry too: with no templates but custom text allowed,
            // the list holds one item and the no-data text is hidden.
            if (messageList.size == 0) {
                it.text = "НЕТ ДАННЫХ"
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * The chosen text is put inside the confirmation prompt, so selectedText must be set before
     * this is called.
     */
    private fun startConfirmActivity() {
        startActivityForResult(
                Intent(this, frmConfirmation::class.java)
                        .putExtra("namebutton", "ОТПРАВИТЬ")
                        .putExtra("text", "ОТПРАВИТЬ СООБЩЕНИЕ?\n\n$selectedText")
                        .putExtra("iconid", DrawableRes.iconMessage)
                        .putExtra("visiblebtn", true),
                confirmRequestCode);
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == inputRequestCode) {
            data?.also {
                // requireNotNull throws IllegalArgumentException if the input screen returns OK
                // without a "text" extra.
                selectedText = requireNotNull(it.getStringExtra("text"));
                startConfirmActivity();
            }
        }

        // A cancelled confirmation reaches neither branch, so the screen stays open and another
        // message can be picked.
        if (resultCode == RESULT_OK && requestCode == confirmRequestCode) {
            // Dialing needs all four conditions: the text contains both checked words in any
            // letter case, prefs allow calls to the client, and the order phone is not empty.
            if (selectedText.lowercase().contains("соедините")
                    && selectedText.lowercase().contains("клиентом")
                    && session.getPrefs().isCallToClientAllowed()
                    && "" != session.getClientState().getOrder().phone) {

                // ACTION_DIAL only opens the dialer with the number filled in; the driver still
                // places the call.
                startActivity(Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + session.getClientState().getOrder().phone)))

            } else {
                session.sendMessageToServer(-1, selectedText);
            }

            // Runs after either branch, so one confirmed message ends the screen.
            finish();
        };
    }

    fun onClickBtnCansel(view: View) {
        finish();
    }

    /**
     * isInputCustomText defaults to false, so template entries only need their text.
     */
    data class MessageData(val text: String, val isInputCustomText: Boolean = false)

    inner class MessageButtonAdapter(private val context: Context) : BaseAdapter() {

        private var messages: List<MessageData> = listOf();

        override fun getItem(position: Int): MessageData {
            return messages[position]
        }

        fun setMessages(texts: List<MessageData>) {
            this.messages = texts;
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return messages.size;
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {

            // A recycled view is reused as a Button, and a new one is built with full width and
            // wrapped height only when none is given.
            var result = view as Button?;

            if (null == result) {

                result = Button(context).apply {
                    layoutParams = AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT)
                };
            }

            result!!.setTypeface(null, Typeface.BOLD);
            result!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F);

            val item = getItem(position)

            result!!.text = item.text;

            result!!.setMinLines(2);

            // Replacing the listener on every call binds a recycled button to the item of its
            // current position, not to the one it showed before.
            result!!.setOnClickListener {
                val b = it as Button;

                if (item.isInputCustomText)
                    startActivityForResult(
                            Intent(baseContext, frmInputText::class.java), inputRequestCode)
                else {
                    selectedText = b.text.toString()
                    startConfirmActivity();
                }
            };

            return result!!;
        }
    }
}
