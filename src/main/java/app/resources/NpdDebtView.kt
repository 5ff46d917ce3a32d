/*
 * Shows the debt badge: the constructor inflates small_npddebt_view into this layout and makes a
 * tap on npdDebtLayout open frmNews in the view's own context. showDebtInfo writes the unpaid and
 * overdue amounts from a NpdDebtInfo into two text views. Both paths look up child views through
 * findCachedView.
 */
package app.resources

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import rhen.taxiandroid.ngui.frmNews
import rhen.taxiandroid.protocol.PacketPrefsCommon

/**
 * View для отображения задолженности НПД (информационный значок)
 */
class NpdDebtView(context: Context) : RelativeLayout(context) {

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Looks up a child by id once and keeps it in viewCache, so later calls skip findViewById. An
     * id that is not found is not stored, so it is searched again on the next call.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }

    init {
        // Загрузка layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.small_npddebt_view, this)

        // Обработчик клика для открытия экрана задолженностей
        findCachedView<RelativeLayout>(R.id.npdDebtLayout).setOnClickListener { _ ->
            // Открываем экран с информацией о задолженности (showtype=8)
            val intent = Intent(context, frmNews::class.java)
                .putExtra("showtype", 8)
            context.startActivity(intent)
        }
    }

    /**
     * Отобразить информацию о задолженности
     */
    fun showDebtInfo(data: PacketPrefsCommon.NpdDebtInfo) {
        // Обновляем текст в view
        findCachedView<TextView>(R.id.textNpdDebtDetails).text =
            "Налог к оплате: ${data.unpaidAmount} ₽"

        findCachedView<TextView>(R.id.textNpdDebtInfo).text =
            "В том числе просрочено: ${data.debtAmount} ₽"
    }
}
