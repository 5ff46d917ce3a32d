/*
 * Shows the tariffs stored in prefs as a one-column grid of buttons and returns the one tapped as
 * an activity result. onCreate drops the title bar, sets the layout and calls setupGrid. setupGrid
 * sizes the grid to the screen, turns each stored pair into a TariffItem and hands the list to
 * TariffAdapter. The adapter's button click puts the item's fields into a result intent with
 * RESULT_OK and finishes the activity, while the cancel button finishes without a result. An empty
 * tariff list shows a notice text.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import app.resources.LayoutRes
import app.resources.ViewIds

class frmButtonList : BaseActivity() {
    val viewCache = mutableMapOf<Int, View>()
    /**
     * Caches each non-null findViewById result by id, so repeated lookups in setupGrid hit the
     * map.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Adapter showing each tariff as a button; a click returns the chosen tariff as the activity result.
     */
    inner class TariffAdapter(private val context: Context) : BaseAdapter(){

        /**
         * Must be assigned before the adapter is attached to a grid, because getCount reads it and
         * an unset lateinit property throws.
         */
        lateinit var buttonList: List<TariffItem>
        override fun getItem(position: Int): TariffItem {
            return buttonList[position]
        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0, so item ids cannot tell tariffs apart.
            return 0
        }

        override fun getCount(): Int {
            return buttonList.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled convertView is reused as the button; otherwise a new full-width button is
            // created. Text, tag and listener are reset on every call, so a recycled button
            // reflects its new position.
            val view: Button = (convertView as Button?) ?: Button(context).apply {
                layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            view.text = buttonList[position].getLabel()
            // The tag carries the position, so the click listener finds the item that is bound
            // now, not the one bound when the button was created.
            view.tag = position
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            view.minLines = 2

            view.setOnClickListener{
                val i: Int = (it as Button).tag as Int

                val tariffItem = buttonList[i]
                val intent: Intent = Intent()
                intent.putExtra("caption", tariffItem.getCaption())
                intent.putExtra("idx", tariffItem.getIdx())
                intent.putExtra("body", tariffItem.getBody())
                intent.putExtra("date", tariffItem.getDate())
                // The caller reads the chosen tariff from the caption, idx, body and date extras
                // of this RESULT_OK intent.
                setResult(Activity.RESULT_OK, intent)
                (context as Activity).finish()
            }
            return view
        }

    }

    /**
     * Simple model describing one tariff entry rendered in the grid.
     */
    inner class TariffItem{
        /**
         * caption and date have no setters, so they keep their empty defaults.
         */
        private var date: String = ""
        private var caption: String = ""
        private var body:String = ""
        private var idx: Int = 0

        fun getBody(): String{
            return body
        }

        fun getLabel(): String{
            // With an empty date the label is the body alone; otherwise the date and body are
            // joined by a spaced dash.
            return if ("" == date) body else "$date - $body"
        }

        fun getCaption() : String{
            return caption;
        }

        fun getDate():String{
            return date
        }

        fun getIdx(): Int{
            return idx
        }

        fun setBody(body:String){
            this.body = body
        }
        fun setIdx(idx:Int){
            this.idx = idx;
        }
    }

    private fun setupGrid() {
        val displayMetrics = DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        val layoutParams = (findCachedView(ViewIds.gridView) as GridView).getLayoutParams()
        // 85% of the screen height, rounded down, e.g. 1920 px gives 1632 px; the width is the
        // full screen width.
        layoutParams.height = Math.floor(displayMetrics.heightPixels * 0.85)
            .toInt()
        layoutParams.width = displayMetrics.widthPixels
        (findCachedView(ViewIds.gridView) as GridView).setLayoutParams(layoutParams)
        (findCachedView(ViewIds.gridView) as GridView).setNumColumns(1);
        val tariffAdapter = TariffAdapter(this)
        val items = mutableListOf<TariffItem>()
        // Each stored entry is a pair whose first value becomes the tariff idx and whose second
        // becomes its body.
        val listTariffIds = (this.getApplicationContext() as TaxiApplication).prefs.getTariffs();
        listTariffIds.forEachIndexed  { index, s ->
            val (first, second) = s
            val item: TariffItem = TariffItem()
            item.setBody(second);
            item.setIdx(first);
            items.add(item)
        }
        tariffAdapter.buttonList = items;

        // An empty list hides nothing in the grid but shows the no-tariffs notice instead.
        if (items.size > 0){
            (findCachedView(ViewIds.tvNoTariffs) as TextView).visibility = View.GONE;
        } else {
            (findCachedView(ViewIds.tvNoTariffs) as TextView).visibility = View.VISIBLE;
            (findCachedView(ViewIds.tvNoTariffs) as TextView).text = "НЕТ ДОСТУПНЫХ ТАРИФОВ";
        }
        (findCachedView(ViewIds.gridView) as GridView).setAdapter(tariffAdapter);
        (findCachedView(ViewIds.gridView) as GridView).setOnItemClickListener { parent, view, position, id ->
            Toast.makeText(this@frmButtonList,
                "Выбран пункт списка: " + (view as Button).getText(),
                2000).show()
        }
    }

    /**
     * Finishing without setResult leaves the result as RESULT_CANCELED for the caller.
     */
    fun onClickBtnCansel(v:View){
        finish()
    }

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.buttonList)
        setupGrid();
    }
}
