/*
 * Lets the driver pick an arrival time in minutes and returns it to the caller as the "minuteTime"
 * extra with RESULT_OK, or RESULT_CANCELED from the back button. The caller passes three
 * string-keyed extras, and the companion exposes those keys. In the ispredvar case one button
 * shows predvartime. Otherwise there is one button per session wait time. findMatchingIndex picks
 * which of these to mark from the arriving time. createMinuteButton builds every button and wires
 * its click to finishWithMinute.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.StyleRes
import app.resources.ViewIds
import money.words.Case
import money.words.CasedPluralRules
import java.math.BigDecimal

class frmMinuteList : BaseActivity() {

    val views = mutableMapOf<Int, View?>()

    fun findCachedView(id: Int): View? {
        return views.getOrPut(id) {
            findViewById<View>(id)
        }
    }

    /**
     * Callers use these getters to build the intent extras this screen reads in onCreate.
     */
    companion object {

        fun getArrivingTimeKey(): String {
            return arrivingTimeKey
        }

        fun getPredVarKey(): String {
            return predVarKey
        }

        fun getPredVarTimeKey(): String {
            return predVarTimeKey
        }

        private const val predVarKey = "ispredvar";

        private const val predVarTimeKey = "predvartime";

        private const val arrivingTimeKey = "arriving_time_minutes";
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.frm_minute_list)

        // Each read uses !!, so a missing extra throws; predvartime must also parse as an Int and
        // the arriving time as a BigDecimal.
        val ispredvar = intent.extras!!.getBoolean(predVarKey)

        val predvartime: String = intent.extras!!.getString(predVarTimeKey)!!

        var arrivingTimeMinutes = intent.extras!!.getString(
                arrivingTimeKey)!!.toBigDecimal();

        // Any non-zero value below 1 becomes 1, for example 0.4 → 1.
        if (arrivingTimeMinutes.compareTo(BigDecimal.ZERO) != 0 && arrivingTimeMinutes < BigDecimal.ONE) {
            arrivingTimeMinutes = BigDecimal.ONE;
        }

        // In the ispredvar case the list holds a single button, and the arriving time is not used.
        if (ispredvar) {

            (findCachedView(ViewIds.minuteListLayout) as LinearLayout).addView(
                    createMinuteButton(predvartime.toInt()));

            (findCachedView(ViewIds.predvarText) as TextView).visibility = View.VISIBLE;
        } else {
            (findCachedView(ViewIds.predvarText) as TextView).visibility = View.INVISIBLE;

            // An arriving time of 0 gives null, so no button is marked.
            val arrivingTimeRangeIndex = if (arrivingTimeMinutes.compareTo(BigDecimal.ZERO) != 0) {
                findMatchingIndex(session.getWaitTimeList(), arrivingTimeMinutes)
            } else {
                null
            };

            // The wait time list is read again for each button, and the button whose index equals
            // the match gets bold text inside asterisks, for example "* 10 ... *".
            session.getWaitTimeList().forEach { time ->

                val numberButton = createMinuteButton(time);

                arrivingTimeRangeIndex?.also {
                    if (session.getWaitTimeList().indexOf(time) == arrivingTimeRangeIndex) {
                        numberButton.apply {
                            setTypeface(Typeface.DEFAULT_BOLD)
                            text = "* $text *";
                        }
                    }
                }

                (findCachedView(ViewIds.minuteListLayout) as LinearLayout).addView(numberButton);
            }
        }
    }

    // Index of the wait time range holding the arriving time; the last index once no next range is left
    fun findMatchingIndex(waitTimeList: ArrayList<Int>,
                          arrivingTimeMinutes: BigDecimal): Int? {

        // The list is taken as ascending. For [5, 10, 15]: 10 gives 1, 7 rounds up to 1, 3 rounds
        // up to 0 and 20 gives 2. An empty list gives null.
        if (waitTimeList.isNotEmpty() && arrivingTimeMinutes < BigDecimal(waitTimeList[0])) return 0
        // indexOf returns the first equal value's index, so a repeated value is handled at the
        // index of its first occurrence.
        waitTimeList.forEach {

            val currentTimeRangeIndex = waitTimeList.indexOf(it);

            if (waitTimeList.lastIndex > currentTimeRangeIndex) {

                val nextTimeRangeIndex = currentTimeRangeIndex + 1;

                val nextTimeRangeValue = waitTimeList.get(nextTimeRangeIndex);
                val currentMinValue = waitTimeList.get(currentTimeRangeIndex);

                if (arrivingTimeMinutes >= BigDecimal(currentMinValue) &&
                        arrivingTimeMinutes < BigDecimal(nextTimeRangeValue)) {

                    // Both checks together hold only when the time equals the range start, so an
                    // exact match keeps the current index and any time strictly inside the range
                    // moves on to the next one. BigDecimal comparison ignores scale, so 10.0
                    // equals 10.
                    return if ((BigDecimal(currentMinValue.toDouble() + 0.0)) >= arrivingTimeMinutes) {
                        currentTimeRangeIndex
                    } else {
                        nextTimeRangeIndex
                    }
                }

            } else {
                // Reached at the last value once no earlier range matched, meaning the time is at
                // or above the last value.
                return waitTimeList.lastIndex;
            }
        }

        // Reached for an empty list; a list whose last value repeats an earlier one also ends
        // here, since indexOf never yields the last index.
        return null;
    }

    private val minuteWords = CasedPluralRules("минута",
            "минуты",
            "минут",
            "минуту"
    );

    /**
     * Day theme styles the button through a ContextThemeWrapper and its own background; night
     * theme uses the platform default button drawable with baseColor text.
     */
    fun createMinuteButton(minuteTime: Int): Button {

        val theme = if (prefs.isDayTheme())
            ContextThemeWrapper(applicationContext, StyleRes.minuteButtonStyle)
        else
            applicationContext;

        val minuteButton = Button(theme);

        if (prefs.isDayTheme()) {
            minuteButton.setBackgroundDrawable(resources.getDrawable(DrawableRes.minuteButtonBackground))
        } else {
            minuteButton.apply {
                setBackgroundDrawable(resources.getDrawable(android.R.drawable.btn_default))
                setTextColor(resources.getColor(ColorRes.baseColor))
            }
        }

        // The word after the number comes from minuteWords for that count, so the label reads as
        // the number followed by a word.
        minuteButton.text = (minuteTime.toString()
                + " " + minuteWords.selectWord(minuteTime, Case.IMENITEL));

        minuteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F);

        minuteButton.isAllCaps = false;

        // 70 dp becomes pixels for this screen's density, for example 140 px at density 2.0.
        minuteButton.setMinimumHeight(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 70F, resources.displayMetrics).toInt())

        minuteButton.setOnClickListener {
            finishWithMinute(minuteTime)
        }

        return minuteButton;
    }

    /**
     * The caller reads the chosen value from the Int extra "minuteTime".
     */
    public fun finishWithMinute(minute: Int) {

        val resultIntent = Intent();

        resultIntent.putExtra("minuteTime", minute);

        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * An empty intent with RESULT_CANCELED tells the caller that no minute was chosen.
     */
    fun onClickBtnBack(view: View) {

        setResult(RESULT_CANCELED, Intent());

        finish();
    }
}
