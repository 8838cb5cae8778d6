/*
 * Robolectric tests that open SearchableActivity, ColumnListActivity and OneResultListActivity
 * with intent extras for one event and race table, then check what they show and request: the
 * results counter, keyword search, the filter menu, header sorting, column choice, opening a
 * result, favorites and sharing. openSearch builds the activity, and startSearch waits until the
 * first load shows the full count. counterAfter wraps each action that refetches and waits for
 * that fetch to finish before the counter is read. The server, its request log and waitFor come
 * from AppTestBase and are shared by every step of a test.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import net.talvinex.database.Event
import net.talvinex.database.GeminiDatabaseHelper
import net.talvinex.database.QuickResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class SearchAndResultTest : AppTestBase() {
    /**
     * The share test expects this event's name, date, city and state to appear in the share text,
     * formatted as "March 13, 2016" and "Sacramento, CA".
     */
    private val event = Event(101, "Capitol Spring Run", "2016-03-13 08:00:00", "CA", "Sacramento")
    /**
     * Sent to the server as the table= parameter, and expected back as tableName on every
     * QuickResult that the tests open.
     */
    private val table = "race_101_10k"

    /**
     * Depth-first walk in child-index order. A view that matches the type is returned without
     * searching its children, so a matched SearchView yields only itself and none of its inner
     * views.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Gathers the text of every TextView in the window, so a message can be found wherever it is
     * shown, for example in a snackbar.
     */
    private fun texts(activity: Activity) = find(activity.window.decorView, TextView::class.java).map { it.text.toString() }

    /**
     * The extra keys must match the ones SearchableActivity reads. setup() takes the activity
     * through create, start and resume, so its first load has already started when this returns.
     */
    private fun openSearch(): SearchableActivity {
        val intent = Intent().putExtra("gemini_selected_event", event)
            .putExtra("gemini_selected_table_name", table).putExtra("gemini_selected_display_name", "10K")
        return Robolectric.buildActivity(SearchableActivity::class.java, intent).setup().get()
    }

    /**
     * 14 is the unfiltered row count for this table. Later asserts compare against it, for example
     * after "No Filter" is chosen.
     */
    private fun startSearch(): SearchableActivity {
        val activity = openSearch()
        waitFor { activity.findViewById<TextView>(R.id.counter).text == "14 Results" }
        return activity
    }

    /**
     * The request count is taken before the action runs. The wait then needs both a request beyond
     * that count and the spinner to be off. Checking only the spinner could pass before the
     * refresh starts and read the old counter.
     */
    private fun counterAfter(activity: SearchableActivity, requests: Int, action: () -> Unit): String {
        action()
        waitFor { server.requests.size > requests && !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
        return activity.findViewById<TextView>(R.id.counter).text.toString()
    }

    /**
     * The adapter's list is the data that rows are bound from, so it reflects the current search,
     * filter and sort order.
     */
    private fun results(activity: SearchableActivity) =
        (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as SearchListAdapter).list

    @Test
    fun searchFiltersSortsAndOpensAResult() {
        val activity = startSearch()
        assertEquals("Chip", activity.findViewById<TextView>(R.id.header1).text)
        // Opening the page sends the action=5 request for this table.
        assertTrue(server.requests.any { it.endsWith("action=5&table=$table") })
        val search = find(activity.window.decorView, SearchView::class.java).single()
        // A keyword with an apostrophe must still match exactly one runner, and the counter names
        // the keyword.
        assertEquals("1 Result (Keyword: O'Brien)", counterAfter(activity, server.requests.size) { search.setQuery("O'Brien", true) })
        assertEquals("O'Brien", results(activity)[0].lastName)
        // A numeric keyword matches the runner with bib 1005, who is 5th overall in the served
        // data.
        assertEquals("1 Result (Keyword: 1005)", counterAfter(activity, server.requests.size) { search.setQuery("1005", true) })
        assertEquals(5, results(activity)[0].overall)

        // The filter popup holds "No Filter" and "Top 3 / Division" first, "Cancel" last, and
        // other items in between. Item 2 is the first of those in-between items.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_filter))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val titles = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }
        assertEquals(listOf("No Filter", "Top 3 / Division"), titles.take(2))
        assertEquals("Cancel", titles.last())
        val click = shadowOf(popup).onMenuItemClickListener
        val division = popup.menu.getItem(2)
        // Choosing one of those items refetches with byDivision=1, and the counter shows the
        // item's title as the keyword.
        assertTrue(counterAfter(activity, server.requests.size) { click.onMenuItemClick(division) }.endsWith("(Keyword: ${division.title})"))
        assertTrue(results(activity).isNotEmpty() && server.requests.last().contains("byDivision=1"))
        // Choosing "Top 3 / Division" sends top3=1.
        counterAfter(activity, server.requests.size) { click.onMenuItemClick(popup.menu.getItem(1)) }
        assertTrue(server.requests.last().endsWith("top3=1"))
        // "No Filter" returns to the full 14 results.
        assertEquals("14 Results", counterAfter(activity, server.requests.size) { click.onMenuItemClick(popup.menu.getItem(0)) })
        val before = server.requests.size
        // "Cancel" sends no request, so the count stays at the value read just before.
        click.onMenuItemClick(popup.menu.getItem(titles.size - 1))
        assertEquals(before, server.requests.size)

        val header = activity.findViewById<HeaderButton>(R.id.header1)
        // The first click sorts by overall place ascending, so place 1 comes first. A second click
        // flips to descending, so place 14 comes first.
        header.performClick()
        assertEquals(1, results(activity).first().overall)
        header.performClick()
        assertFalse(header.ascending)
        assertEquals(14, results(activity).first().overall)

        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as SearchListAdapter
        // Row 0 is created and bound by hand to get a holder whose container click can be fired
        // directly.
        val holder = adapter.createViewHolder(activity.findViewById(R.id.recyclerView), 0)
        adapter.bindViewHolder(holder, 0)
        holder.container.performClick()
        // After the descending sort, row 0 is overall place 14, which is bib 1014 in the served
        // data. Its tableName must carry the table the search was opened with.
        val athlete = shadowOf(activity).nextStartedActivity.getSerializableExtra("gemini_selected_athlete") as QuickResult
        assertEquals(1014, athlete.bibNumber)
        assertEquals(table, athlete.tableName)
    }

    @Test
    fun failedDivisionRequestStopsTheSpinner() {
        // The server is stopped before the activity opens, so its first request fails. The test
        // waits for the error toast, and the spinner must be off after that failure.
        server.stop()
        val activity = openSearch()
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertFalse(activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun chosenColumnsAreFetchedAndShown() {
        val activity = startSearch()
        // The columns menu starts ColumnListActivity for a result and passes the current first
        // column, "Chip", in its extras.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_columns))
        val columns = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ColumnListActivity::class.java.name, columns.intent.component!!.className)
        assertEquals("Chip", columns.intent.getStringExtra("gemini_display1"))
        // Unused column slots are sent back as empty strings. Receiving the result triggers a
        // refetch, which counterAfter waits for.
        val chosen = Intent().putExtra("gemini_display1", "Age").putExtra("gemini_display2", "Division")
            .putExtra("gemini_display3", "").putExtra("gemini_display4", "").putExtra("gemini_display5", "")
        counterAfter(activity, server.requests.size) { shadowOf(activity).receiveResult(columns.intent, Activity.RESULT_OK, chosen) }
        assertEquals("Age", activity.findViewById<TextView>(R.id.header1).text)
        assertEquals("Division", activity.findViewById<TextView>(R.id.header2).text)
        // A header whose slot is empty is made invisible, not gone.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.header3).visibility)
        // Division values in the served data begin with the sex, so this checks that the second
        // column really holds Division.
        assertTrue(results(activity)[0].display2.startsWith("Male") || results(activity)[0].display2.startsWith("Female"))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun wideScreenShowsFiveColumnsAndOpensTabletResults() {
        val activity = startSearch()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_columns))
        val columns = shadowOf(activity).nextStartedActivityForResult
        assertEquals(5, columns.intent.getIntExtra("gemini_column_count", 0))
        val chosen = Intent()
        listOf("Chip", "Gun", "Age", "Sex", "Pace").forEachIndexed { i, name -> chosen.putExtra("gemini_display${i + 1}", name) }
        counterAfter(activity, server.requests.size) { shadowOf(activity).receiveResult(columns.intent, Activity.RESULT_OK, chosen) }
        assertEquals("Pace", activity.findViewById<TextView>(R.id.header5).text)
        // Header 3 holds Age, the third chosen column. One click sorts it ascending, and the
        // numeric values must come out sorted.
        activity.findViewById<HeaderButton>(R.id.header3).performClick()
        assertTrue(activity.findViewById<HeaderButton>(R.id.header3).ascending)
        assertEquals(results(activity).map { it.display3.toInt() }.sorted(), results(activity).map { it.display3.toInt() })

        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as SearchListAdapter
        val holder = adapter.createViewHolder(activity.findViewById(R.id.recyclerView), 0)
        adapter.bindViewHolder(holder, 0)
        // display5 exists only in the wide row layout, hence the non-null assertion.
        assertEquals(results(activity)[0].display5, holder.display5!!.text.toString())
        holder.container.performClick()
        // The wide layout passes the tablet flag on to the result screen.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("gemini_is_tablet", false))
    }

    @Test
    fun columnChoiceSelectsUpToTheLimitAndReturnsIt() {
        // A limit of 3 columns with slot 3 empty, so Chip is preselected first and Age second.
        val intent = Intent().putExtra("gemini_selected_table_name", table).putExtra("gemini_column_count", 3)
            .putExtra("gemini_display1", "Chip").putExtra("gemini_display2", "Age").putExtra("gemini_display3", "")
        val activity = Robolectric.buildActivity(ColumnListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter.count > 0 }
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        // The list order is fixed and does not depend on the preselected columns.
        assertEquals(listOf("Sex", "Age", "City", "Division", "Division Place", "Sex Place", "Chip", "Gun", "Total Time", "Split", "Pace"), names)
        // A row's counter shows its position in the selection, or is empty when the row is not
        // selected.
        fun counter(name: String) = list.adapter.getView(names.indexOf(name), null, list).findViewById<TextView>(R.id.counter).text.toString()
        assertEquals("1", counter("Chip"))
        assertEquals("2", counter("Age"))
        // Sex is added as the 3rd pick, which reaches the limit of 3. City is then refused because
        // the selection is full. Age is deselected, so Sex moves up to 2, giving Chip 1, City
        // empty, Sex 2.
        for (name in listOf("Sex", "City", "Age")) list.performItemClick(null, names.indexOf(name), 0)
        assertEquals(listOf("1", "", "2"), listOf(counter("Chip"), counter("City"), counter("Sex")))

        // Home returns RESULT_OK with all five slots, filling the ones not chosen with "", and
        // finishes the activity.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("Chip", "Sex", "", "", ""), (1..5).map { result.getStringExtra("gemini_display$it") })
        assertTrue(activity.isFinishing)
    }

    private fun startResult(athlete: QuickResult, fromFavorites: Boolean): OneResultListActivity {
        val intent = Intent().putExtra("gemini_selected_event", event).putExtra("gemini_selected_athlete", athlete)
            .putExtra("gemini_from_favorites", fromFavorites)
        val activity = Robolectric.buildActivity(OneResultListActivity::class.java, intent).setup().get()
        // The test waits until the list has more than three rows before it reads any of them.
        waitFor { activity.findViewById<ListView>(android.R.id.list).adapter.count > 3 }
        return activity
    }

    @Test
    fun oneResultAddsToFavoritesAndShares() {
        val athlete = QuickResult(1001).apply { firstName = "Jack"; lastName = "Brown"; tableName = table; raceTitle = "10K"; overall = 1 }
        val activity = startResult(athlete, false)
        val adapter = activity.findViewById<ListView>(android.R.id.list).adapter as OneResultListAdaptor
        // Row positions 8, 12, 14 and 18 hold location, time, place and split for this athlete in
        // the served data.
        assertEquals(20, adapter.count)
        assertEquals("Folsom, CA US", adapter.getItem(8)!!.data2)
        assertEquals("0:35:07", adapter.getItem(12)!!.data2)
        assertEquals("1st / 14", adapter.getItem(14)!!.data2)
        assertEquals(listOf("Split", "0:17:21"), listOf(adapter.getItem(18)!!.data1, adapter.getItem(18)!!.data2))

        // Menu visibility depends on the gemini_from_favorites extra: add is shown when the result
        // is not opened from favorites, and delete when it is.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.add_favorite).isVisible)
        assertFalse(menu.findItem(R.id.delete_favorite).isVisible)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.add_favorite))
        // The confirmation text is searched across the whole window.
        waitFor { texts(activity).contains("Added to favorites") }
        val saved = GeminiDatabaseHelper(activity).getFavorites().single()
        // The stored favorite takes postTitle from the event name and raceTitle and tableName from
        // the athlete.
        assertEquals(listOf("Jack", "Capitol Spring Run", "10K", "race_101_10k"), listOf(saved.firstName, saved.postTitle, saved.raceTitle, saved.tableName))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.share))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val message = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The share text begins with an event block. The stored date 2016-03-13 is shown as "March
        // 13, 2016", and the place is written as city first, then state.
        assertTrue(message.startsWith("--- Event ---\n\nCapitol Spring Run\nMarch 13, 2016\nSacramento, CA\n10K\n"))
        // The share intent is read from the application's shadow rather than the activity's.
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun oneResultFromFavoritesDeletesAfterConfirming() {
        val helper = GeminiDatabaseHelper(RuntimeEnvironment.getApplication())
        // A favorite is stored first, so the screen can be opened with the stored copy and the
        // favorites flag set.
        helper.add1Favorite(event, QuickResult(1001).apply { firstName = "Jack"; lastName = "Brown"; tableName = table; raceTitle = "10K" })
        val activity = startResult(helper.getFavorites().single(), true)
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.delete_favorite).isVisible)
        assertFalse(menu.findItem(R.id.add_favorite).isVisible)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.delete_favorite))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Pressing the positive button of the confirmation dialog deletes the favorite and
        // finishes the activity, so no favorites remain.
        waitFor { activity.isFinishing }
        assertTrue(helper.getFavorites().isEmpty())
    }
}
