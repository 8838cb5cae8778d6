/*
 * Drives ChartActivity under Robolectric for the 10K results table of one event, with data from
 * the ResultsServer that AppTestBase starts. The tests check the tab titles and that each tab's
 * HorizontalBarChart is filled from the server, asserting the request paths used. They also check
 * that refresh on a tab and on the activity fetches again, which columns the tab list leaves out,
 * and how bar labels are bucketed and shortened. The helpers find a tab's ChartFragment by its
 * gemini_selected_type argument and read bars through barTexts.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.github.mikephil.charting.charts.HorizontalBarChart
import net.talvinex.database.Event
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ChartTest : AppTestBase() {
    private val event = Event(101, "Capitol Spring Run", "2016-03-13 08:00:00", "CA", "Sacramento")

    /**
     * The extras name the event, the results table and the display name. Tabs exist only after the
     * server's column reply arrives, so the helper waits for the pager's adapter.
     */
    private fun start(): ChartActivity {
        val intent = Intent().putExtra("gemini_selected_event", event)
            .putExtra("gemini_selected_table_name", "race_101_10k").putExtra("gemini_selected_display_name", "10K")
        val activity = Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<ViewPager>(R.id.viewpager).adapter != null }
        return activity
    }

    private fun chart(fragment: ChartFragment) = fragment.rootView.findViewById<HorizontalBarChart>(R.id.chart)

    /**
     * Matches fragments by their type argument rather than by pager position. Null means that
     * tab's fragment has not been created yet.
     */
    private fun tab(activity: ChartActivity, position: Int) = activity.supportFragmentManager.fragments
        .filterIsInstance<ChartFragment>().firstOrNull { it.arguments!!.getInt("gemini_selected_type") == position }

    private fun shown(activity: ChartActivity, position: Int): List<Pair<String, String>> {
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = position
        // Selecting the page may create the fragment, and its chart gets data only when its own
        // request returns, so both are awaited.
        waitFor { tab(activity, position)?.let { chart(it).data != null } ?: false }
        return chart(tab(activity, position)!!).barTexts()
    }

    @Test
    fun chartTabsShowBarsFromTheServer() {
        val activity = start()
        assertEquals("10K Charts", activity.title)
        val tabs = activity.findViewById<TabLayout>(R.id.sliding_tabs)
        assertEquals(listOf("Division", "Finish", "Split"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val divisions = shown(activity, 0)
        // Division labels must look like 'F 30-39', and the bar counts must add up to 14 runners.
        assertTrue(divisions.isNotEmpty() && divisions.all { it.first.matches(Regex("[FM] \\d0-\\d9")) })
        assertEquals(14, divisions.sumOf { it.second.toInt() })
        assertTrue(server.requests.any { it.endsWith("action=15&table=race_101_10k") })
        val divisionTab = tab(activity, 0)!!
        val firstData = chart(divisionTab).data
        divisionTab.onRefresh()
        // Compares by identity: a refresh installs a new data object, and the bars read afterwards
        // must equal the first load.
        waitFor { chart(divisionTab).data !== firstData }
        assertEquals(divisions, chart(divisionTab).barTexts())
        // Finish labels are upper bucket bounds such as '2h50m >'.
        assertTrue(shown(activity, 1).all { it.first.matches(Regex("\\dh\\d0m >")) })
        // The split chart counts the same 14 runners as the division chart.
        assertEquals(14, shown(activity, 2).sumOf { it.second.toInt() })
        assertTrue(server.requests.any { it.endsWith("action=16&table=race_101_10k&column=Split") })

        // Counts earlier action=10 requests, so the activity-level refresh is shown by a new
        // request and not by one already sent.
        val before = server.requests.count { it.contains("action=10") }
        (activity as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { server.requests.count { it.contains("action=10") } > before }
    }

    @Test
    fun tabListLeavesOutRawTimesAndPaces() {
        val activity = start()
        // 'Chip', 'GUN', 'Total Time', 'T1', 't2' and 'Run Pace' are dropped whatever their case.
        // Division and Finish come first, then the remaining columns in order.
        activity.handleResponse(JSONArray(listOf("Chip", "GUN", "Total Time", "T1", "t2", "Run Pace", "Swim", "Bike")))
        val adapter = activity.findViewById<ViewPager>(R.id.viewpager).adapter!!
        assertEquals(listOf("Division", "Finish", "Swim", "Bike"), (0 until adapter.count).map { adapter.getPageTitle(it) })
        // With nothing left after filtering, the finish tab is titled 'Finish Time' instead.
        activity.handleResponse(JSONArray(listOf("Chip")))
        val fixed = activity.findViewById<ViewPager>(R.id.viewpager).adapter!!
        assertEquals(listOf("Division", "Finish Time"), (0 until fixed.count).map { fixed.getPageTitle(it) })
    }

    private fun labels(activity: ChartActivity, type: Int, column: String, rows: List<String>): List<String> {
        // Builds a ChartFragment for table 'none' and feeds rows straight in, so no server reply
        // is involved. Each row is [label, count '1'].
        val fragment = ChartFragment.newInstance("none", type, column)
        // commitNow attaches the fragment synchronously, so rootView exists before handleResponse
        // runs.
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        fragment.handleResponse(JSONArray(rows.map { JSONArray(listOf(it, "1")) }))
        return chart(fragment).barTexts().map { it.first }
    }

    @Test
    fun barLabelsRoundTimesAndShortenDivisions() {
        val activity = start()
        // Finish times use 10-minute buckets labelled by their upper bound: 2:40:00 and 2:43:10
        // both give 2h50m, and 2:50:00 already gives 3h00m. Splits below use 5-minute buckets:
        // 0:17:00 gives 0h20m, 0:54:59 gives 0h55m and 0:55:00 gives 1h00m.
        assertEquals(listOf("2h50m >", "2h50m >", "3h00m >", "3h00m >"),
            labels(activity, 1, "Finish", listOf("2:40:00", "2:43:10", "2:50:00", "2:58:09")))
        assertEquals(listOf("0h20m >", "0h55m >", "1h00m >"), labels(activity, 2, "Split", listOf("0:17:00", "0:54:59", "0:55:00")))
        // Female and Male shorten to their initial, Military, Clydesdale and Athena to three
        // letters, and anything else becomes '?'.
        assertEquals(listOf("F 30-39", "M 40-49", "Mil", "Cly", "Ath", "?"),
            labels(activity, 0, "Division", listOf("Female 30-39", "Male 40-49", "Military", "Clydesdale", "Athena", "Unknown")))
        // An empty reply draws no chart and raises the toast checked next.
        labels(activity, 0, "Division", emptyList())
        assertEquals("No chart to show.  Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
