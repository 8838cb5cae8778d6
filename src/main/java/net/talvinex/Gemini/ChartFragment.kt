/*
 * Shows a horizontal bar chart of participant counts for one table. onCreate reads the arguments
 * set by newInstance. onCreateView styles the chart and calls fetchChart, which picks a request
 * type and query string for WebCoordinator. handleResponse turns each [label, count] row into a
 * bar and an axis label, refilling the shared yAxis list each time, and swipe refresh runs
 * fetchChart again. rootView must be set by onCreateView before a response is handled, because the
 * toasts read its context.
 */
package net.talvinex.Gemini

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

import org.json.JSONArray
import org.json.JSONException

class ChartFragment : GeminiFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var chart : HorizontalBarChart? = null
    private var selectedTable = ""
    private var selectedColumn = ""

    /**
     * Holds the page position from ChartFragmentPagerAdapter: 0 is division, 1 is finishers, and
     * any higher value is a finishers chart filtered by a column.
     */
    private var selectedType = 0
    private val TYPE_DIVISION = 0
    private val TYPE_FINISHERS = 1

    /**
     * Bar entries for the chart, cleared and refilled by every non-empty response.
     */
    private val yAxis = ArrayList<BarEntry>()

    lateinit var rootView: View

    companion object {

        fun newInstance(tableName : String, type : Int, column : String) : ChartFragment {
            val fragment = ChartFragment()

            val args = Bundle()
            args.putString("gemini_selected_table_name", tableName)
            args.putInt("gemini_selected_type", type)
            args.putString("gemini_selected_column_name", column)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments!! expects the fragment to have been built through newInstance; a missing
        // string falls back to empty.
        selectedTable = arguments!!.getString("gemini_selected_table_name") ?: ""
        selectedType = arguments!!.getInt("gemini_selected_type", 0)
        selectedColumn = arguments!!.getString("gemini_selected_column_name") ?: ""

        // the division and finishers tabs are not filtered by column
        if (selectedType <= TYPE_FINISHERS) {
            // An empty column also makes handleResponse round finisher times to ten minutes
            // instead of five.
            selectedColumn = ""
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.gemini_chart_layout, container, false)

        chart = rootView.findViewById<HorizontalBarChart>(R.id.chart)

        chart?.extraTopOffset = 10f
        chart?.extraBottomOffset = 10f

        val legend = chart?.legend
        legend?.xEntrySpace = 4f
        legend?.yOffset = 10f
        legend?.formSize = 8f
        legend?.textSize = 16f

        val desc = Description()
        desc.text = ""
        chart?.description = desc

        val rightAxis = chart?.axisRight
        rightAxis?.setDrawAxisLine(true)
        rightAxis?.setDrawGridLines(false)
        rightAxis?.textSize = 16f

        val leftAxis = chart?.axisLeft
        leftAxis?.setDrawAxisLine(true)
        leftAxis?.setDrawGridLines(true)
        leftAxis?.textSize = 16f

        val xAxis = chart?.xAxis
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.textSize = 16f
        xAxis?.setDrawAxisLine(false)
        xAxis?.setDrawGridLines(false)
        xAxis?.xOffset = 10f

        // Runs after rootView is assigned, so handleResponse can use its context.
        fetchChart()

        return rootView
    }

    override fun onRefresh() {
        fetchChart()
    }

    private fun fetchChart() {
        // For example, table "t" with column "c" on type 2 gives "t&column=c"; division and
        // unfiltered finishers send just the table.
        val tableWithRaceFilter = if (TYPE_DIVISION == selectedType || selectedColumn.isEmpty())
            selectedTable
        else
            "$selectedTable&column=$selectedColumn"

        // Every non-division type, filtered or not, uses the finisher request.
        val type = if (TYPE_DIVISION == selectedType)
            WebApiType.byDivision
        else
            WebApiType.byFinisher
        WebCoordinator.handleRequest(type, tableWithRaceFilter, this)
    }

    /**
     * Turns an "H:MM" time into a bucket label, using only the first two colon parts. Ten-minute:
     * "2:23" gives (23+10)/10*10 = 30, so "2h30m >"; "2:20" also gives 30 because an exact
     * multiple still moves up; "2:52" is at or above 50, so it becomes "3h00m >". Five-minute:
     * "1:07" gives 12/5*5 = 10, so "1h10m >".
     */
    private fun formatXValue(value : String, isFiveMinuteTable : Boolean) : String {
        val roundToTime = if (isFiveMinuteTable) 5 else 10
        val timeValue = if (isFiveMinuteTable) 55 else 50

        val (hour, minute) = value.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()

        var hourInt = hour.toInt()
        val minuteInt = minute.toInt()
        var outMinutesInt : Int

        // e.g. 2:58:09 should be rounded to 3.00
        if (minuteInt >= timeValue) {
            hourInt++
            outMinutesInt = 0
        } else {
            outMinutesInt = (minuteInt + roundToTime) / roundToTime * roundToTime
        }
        return String.format("%dh%02dm >", hourInt, outMinutesInt)
    }

    override fun handleResponse(jArray : JSONArray) {
        if (jArray.length() > 0) {

            // One label per row, matching each entry's x value, which is the row index.
            val xAxis = Array(jArray.length()) {""}

            try {
                yAxis.clear()
                for (i in 0 until jArray.length()) {
                    val jsonObj = jArray.getJSONArray(i)

                    if (TYPE_DIVISION != selectedType) {
                        // Column-filtered tabs round to five minutes, and the plain finishers tab
                        // rounds to ten.
                        xAxis[i] = formatXValue(jsonObj.get(0) as String, !selectedColumn.isEmpty())
                    } else {
                        // Division names are shortened to keep the axis labels narrow.
                        xAxis[i] = (jsonObj.get(0) as String)
                            .replace("Female", "F")
                            .replace("Male", "M")
                            .replace("Military", "Mil")
                            .replace("Clydesdale", "Cly")
                            .replace("Athena", "Ath")
                            .replace("Unknown", "?")
                    }
                    // The count arrives as a string and is parsed as an integer to become the bar
                    // length.
                    yAxis.add(BarEntry(i.toFloat(), (jsonObj.get(1) as String).toInt().toFloat()))
                }

                // this is the actual data which is then sent to the GUI using the setData() function
                val set1 = BarDataSet(yAxis, "Number of Participants")
                set1.valueFormatter = GeminiYAxisFormatter()

                val data = BarData(set1)
                // Asks for as many labels as rows so each bar can be labelled.
                chart?.xAxis?.labelCount = jArray.length()
                chart?.xAxis?.valueFormatter = GeminiXAxisFormatter(xAxis)
                chart?.data = data

                // Bars grow in over 5000 ms.
                chart?.animateY(5000)
            } catch (ex : JSONException) {
                // A malformed row drops the whole update for this response.
                showToast("No chart to show.  Please try again.", rootView.context)
            }
        } else {
            // An empty array leaves the chart as it was and only shows the toast.
            showToast("No chart to show.  Please try again.", rootView.context)
        }
    }
}
