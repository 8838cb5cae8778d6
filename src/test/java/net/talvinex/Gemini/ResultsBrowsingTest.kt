/*
 * Walks the results browsing screens under Robolectric with data from ResultsServer. It covers the
 * main results page with its latest events, year rows and downloaded background, the month grid of
 * a year, the event list of one month, and an event's race list with its results and chart rows.
 * Each click is checked through the Intent the activity starts and its extras. Empty or failed
 * replies are checked through the toast they raise.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import net.talvinex.database.Event
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

class ResultsBrowsingTest : AppTestBase() {
    private val capitolRun = Event(101, "Capitol Spring Run", "2016-03-13 08:00:00", "CA", "Sacramento")

    /**
     * performItemClick needs a row view, so one is built from the adapter. getItemId supplies the
     * id the listener receives.
     */
    private fun click(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    private fun rowText(list: ListView, position: Int, id: Int) =
        list.adapter.getView(position, null, list).findViewById<TextView>(id).text.toString()

    /**
     * NATIVE graphics mode makes drawing produce real pixels, which the background check below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun resultsPageShowsLatestEventsAndYearsAndOpensThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // Waits for both the event list and the background image request.
        waitFor { list.adapter.count > 0 && server.requests.any { it.contains("bw_background/track") } }
        // Row 0 is the 'Latest Events' header, rows 1 and 2 are events, and rows 5 and 6 are
        // years.
        assertEquals(7, list.adapter.count)
        assertEquals("Latest Events", rowText(list, 0, R.id.post_date))
        assertEquals("Lake Folsom Trail Race", rowText(list, 1, R.id.post_title))
        assertEquals("2015", rowText(list, 6, R.id.post_date))

        // The served background is drawn behind the list: the view shows the image's own colour.
        val image = activity.findViewById<View>(R.id.gemini_background_image)
        // The image file name is the request's last path segment with any query removed.
        val served = server.requests.first { it.contains("bw_background/track") }.substringAfterLast('/').substringBefore('?')
        val bytes = File("stubs/server/images/$served").readBytes()
        // The served image's pixel (0,0) is the reference colour. The view's centre must show it
        // once the image has loaded.
        val colour = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(0, 0)
        waitFor {
            val screen = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            image.draw(Canvas(screen))
            screen.getPixel(image.width / 2, image.height / 2) == colour
        }

        // Row 2 is an event, so the click opens RaceListActivity with that Event.
        click(list, 2)
        val race = shadowOf(activity).nextStartedActivity
        assertEquals(RaceListActivity::class.java.name, race.component!!.className)
        assertEquals(capitolRun, race.getSerializableExtra("gemini_selected_event"))
        // Row 5 is a year, passed on as a string.
        click(list, 5)
        assertEquals("2016", shadowOf(activity).nextStartedActivity.getStringExtra("gemini_selected_year"))

        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let { swipe ->
            (activity.supportFragmentManager.findFragmentById(R.id.main_content) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitFor { server.requests.count { it.endsWith("action=1") } == 2 && !swipe.isRefreshing }
        }
    }

    @Test
    fun monthGridOpensTheMonthByNumber() {
        val intent = Intent().putExtra("gemini_selected_year", "2016")
        val activity = Robolectric.buildActivity(MonthListActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.grid_view)
        assertEquals(12, grid.adapter.count)
        assertEquals("2016", activity.title)
        // Position 11 with a null view. The started intent carries month 12, so months are passed
        // 1-based.
        grid.performItemClick(null, 11, 11)
        val month = shadowOf(activity).nextStartedActivity
        assertEquals(OneMonthListActivity::class.java.name, month.component!!.className)
        assertEquals(12, month.getIntExtra("gemini_selected_month", 0))
        assertEquals("2016", month.getStringExtra("gemini_selected_year"))
    }

    @Test
    fun oneMonthListsEventsWithTheirDayImage() {
        val intent = Intent().putExtra("gemini_selected_year", "2016").putExtra("gemini_selected_month", 3)
        val activity = Robolectric.buildActivity(OneMonthListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter.count > 0 }
        assertEquals("March 2016", activity.title)
        // The request carries month 3 as given.
        assertTrue(server.requests.any { it.endsWith("action=6&year=_0&month=3") })
        assertEquals(1, list.adapter.count)
        val day = list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.post_date_calendar).drawable
        // The event's day of month, 13, selects drawable cal13.
        assertEquals(R.drawable.cal13, shadowOf(day).createdFromResId)
        click(list, 0)
        assertEquals(capitolRun, shadowOf(activity).nextStartedActivity.getSerializableExtra("gemini_selected_event"))
    }

    @Test
    fun emptyMonthShowsToast() {
        val intent = Intent().putExtra("gemini_selected_year", "2015").putExtra("gemini_selected_month", 1)
        val activity = Robolectric.buildActivity(OneMonthListActivity::class.java, intent).setup().get()
        // An empty month is reported only by toast.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No events found", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<ListView>(android.R.id.list).adapter.count)

        val event = "{\"ID\":101,\"post_title\":\"Run\",\"post_date\":\"2016-03-13 08:00:00\",\"_grr_race_location_state\":\"CA\",\"_grr_race_location_city\":\"Davis\"}"
        // Fed in directly: two copies of a full event and one object holding only an ID. The list
        // must still show nothing.
        activity.handleResponse(JSONArray("[$event, {\"ID\":102}, $event]"))
        assertEquals(0, activity.findViewById<ListView>(android.R.id.list).adapter.count)
    }

    @Test
    fun raceListShowsResultsAndChartsRows() {
        val intent = Intent().putExtra("gemini_selected_event", capitolRun)
        val activity = Robolectric.buildActivity(RaceListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // More than two rows means the races arrived after the two section headers.
        waitFor { list.adapter.count > 2 }
        // Both sections list every subrace. 'Results' rows open search and 'Charts' rows open
        // charts.
        assertEquals(listOf("Results", "10K", "Half Marathon", "Charts", "10K", "Half Marathon"),
            (0 until list.adapter.count).map { rowText(list, it, R.id.display1) })

        // Row 2 is the Half Marathon results row.
        click(list, 2)
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(SearchableActivity::class.java.name, search.component!!.className)
        assertEquals("race_101_half", search.getStringExtra("gemini_selected_table_name"))
        assertEquals("Half Marathon", search.getStringExtra("gemini_selected_display_name"))
        // Row 4 is the 10K charts row.
        click(list, 4)
        val chart = shadowOf(activity).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, chart.component!!.className)
        assertEquals("race_101_10k", chart.getStringExtra("gemini_selected_table_name"))
    }

    @Test
    fun raceListWithoutSubracesShowsToast() {
        // Event 999 gets no races from the server, so the failure toast appears.
        val intent = Intent().putExtra("gemini_selected_event", Event(999, "None", "2016-01-01 00:00:00", "CA", "Davis"))
        Robolectric.buildActivity(RaceListActivity::class.java, intent).setup()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Fail to download the list of races.  Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
