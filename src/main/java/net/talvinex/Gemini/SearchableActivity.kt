/*
 * Shows one race table's results from a web API and lets the user search them by keyword, filter
 * them by division, choose which columns to show and sort by a column header. onCreate reads the
 * event, table and title from the intent, restores saved state and builds an empty list. It then
 * posts a refresh that runs fetchDivision, which always ends by calling fetchResults when its
 * request succeeds. fetchResults builds the query from display1–display5, currentKeyword,
 * byDivision and bTop3, then turns each JSON row into a QuickResult for the adapter. Search, the
 * filter popup and the column picker each change those fields and call fetchResults again, while
 * header clicks only re-sort the list already loaded.
 */
package net.talvinex.Gemini

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Collections

import net.talvinex.database.Event
import net.talvinex.database.QuickResult

import org.json.JSONException

class SearchableActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the view id of the header the list was last sorted by, or 0 right after a fetch.
     * HeaderOnClick compares it with the clicked id to choose between toggling direction and
     * starting ascending.
     */
    private var currentSortColumn: Int = 0
    /**
     * Order matters: index 3 is the overall button. On small screens HeaderOnClick stops at index
     * 4, so header4 and header5 are left untouched there.
     */
    private val headerButtons = intArrayOf(R.id.header1, R.id.header2, R.id.header3, R.id.overall, R.id.header4, R.id.header5)
    internal val GEMINI = SearchableActivity::class.java.simpleName
    /**
     * Column names sent as displayColumn1..5. Only display1 has a default, and fetchDivision may
     * replace it with Gun or Total Time.
     */
    private var display1 = "Chip"
    private var display2 = ""
    private var display3 = ""
    private var display4 = ""
    private var display5 = ""
    private var mSearchView: SearchView? = null
    /**
     * Sent as 1 or 0. A submitted search clears both flags. Any filter choice sets byDivision, and
     * only "Top 3 / Division" sets bTop3.
     */
    private var byDivision: Boolean = false
    private var bTop3: Boolean = false
    /**
     * Filled by fetchDivision and read by the filter popup. It is emptied when each division
     * request starts, so the popup lists no divisions until the response arrives.
     */
    private var divisionList: MutableList<String> = ArrayList()
    private lateinit var adapter: SearchListAdapter
    private var tableName = ""
    private var displayTitle: String = ""
    private var currentKeyword = ""
    /**
     * Either 3 or 5. It limits which result rows are fully read and whether header4 and header5
     * are set.
     */
    private var columnCount = COLUMN_COUNT_SMALL_SCREEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchable)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The caller must supply all three extras. A missing event fails the non-null cast.
        val event = intent.getSerializableExtra("gemini_selected_event") as Event
        tableName = intent.getStringExtra("gemini_selected_table_name")
        displayTitle = intent.getStringExtra("gemini_selected_display_name")

        title = displayTitle

        // The bundle keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            display1 = savedInstanceState.getString("display1") ?: ""
            display2 = savedInstanceState.getString("display2") ?: ""
            display3 = savedInstanceState.getString("display3") ?: ""
            display4 = savedInstanceState.getString("display4") ?: ""
            display5 = savedInstanceState.getString("display5") ?: ""
            currentSortColumn = savedInstanceState.getInt("currentSortColumn")
            currentKeyword = savedInstanceState.getString("currentKeyword") ?: ""
            byDivision = savedInstanceState.getBoolean("byDivision")
            columnCount = savedInstanceState.getInt("columnCount")
            bTop3 = savedInstanceState.getBoolean("bTop3")
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.visibility = View.VISIBLE

        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        // The layout marks itself with tag "5" when it has room for five columns. This check runs
        // after restoring, so such a layout always uses 5, whatever was saved.
        if(recyclerView.tag == "5")
            columnCount = COLUMN_COUNT_LARGE_SCREEN

        // Starts empty and is filled later by fetchResults.
        adapter = SearchListAdapter(this, ArrayList(), event)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)

        // Posted so the spinner is set once the view is ready. It then starts the fetchDivision →
        // fetchResults chain.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).post {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            fetchDivision()
        }

        adapter.setColumnCount(columnCount)
    }

    /**
     * Walks a view tree recursively: TextViews get white text, ImageViews a white color filter,
     * and ViewGroups pass the call on to each child. A null view or any other kind of view is left
     * unchanged.
     */
    private fun changeSearchViewTextColor(view: View?) {
        if (view != null) {
            if (view is TextView) {
                view.setTextColor(Color.WHITE)
            } else if (view is ImageView) {
                view.setColorFilter(Color.argb(255, 255, 255, 255))
            } else if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    changeSearchViewTextColor(child)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_searchable, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.action_search)
        mSearchView = searchMenuItem.actionView as SearchView

        mSearchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        mSearchView!!.queryHint = "Type Name or Bib #"
        mSearchView!!.isSubmitButtonEnabled = true

        val context = mSearchView!!.context
        // Finds the search field's inner text view through the platform's internal id, so its text
        // and hint can be colored white.
        val id = context.getResources().getIdentifier("android:id/search_src_text", null, null)

        val searchText = mSearchView!!.findViewById<TextView>(id)
        searchText.setTextColor(Color.WHITE)
        searchText.setHintTextColor(Color.WHITE)

        mSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A submitted query searches all divisions, so both filter flags are cleared before
            // the fetch.
            override fun onQueryTextSubmit(query: String): Boolean {
                currentKeyword = query
                byDivision = false
                bTop3 = false
                fetchResults()
                return true
            }

            // Returning false lets typing do nothing here. Results change only on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        // Collapses the search box back to its icon when it loses focus.
        mSearchView!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                mSearchView!!.isIconified = true
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_settings -> return true
            // Hands the current columns and column count to the picker. Its answer comes back in
            // onActivityResult under request code 0.
            R.id.action_columns -> {
                val intent = Intent(this, ColumnListActivity::class.java)
                intent.putExtra("gemini_selected_table_name", tableName)
                intent.putExtra("gemini_display1", display1)
                intent.putExtra("gemini_display2", display2)
                intent.putExtra("gemini_display3", display3)
                intent.putExtra("gemini_display4", display4)
                intent.putExtra("gemini_display5", display5)
                intent.putExtra("gemini_column_count", columnCount)
                startActivityForResult(intent, 0)
            }
            // Item ids: 1 is No Filter, 2 is Top 3, divisions start at 3, and Cancel comes last.
            // Each order value is one less than its id. Example: with divisions Chip and Gun, they
            // get ids 3 and 4, and Cancel gets id 5 with order 4.
            R.id.action_filter -> {
                val v = findViewById<View>(item.itemId)
                val popupMenu = PopupMenu(this, v)

                popupMenu.menuInflater.inflate(R.menu.menu_searchable_division, popupMenu.menu)
                popupMenu.menu.add(0, 1, 0, "No Filter")
                popupMenu.menu.add(0, 2, 1, "Top 3 / Division")

                for (i in divisionList.indices)
                    popupMenu.menu.add(0, i + 3, i + 2, divisionList[i])
                popupMenu.menu.add(0, divisionList.size + 3, divisionList.size + 2, "Cancel")

                // Choices are matched by title, not id. "No Filter" clears the keyword, and any
                // other title, including "Top 3 / Division", becomes the keyword. byDivision is
                // set for all three.
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    if (menuItem.title.toString().equals("Cancel", ignoreCase = true))
                        return@setOnMenuItemClickListener true

                    if (menuItem.title.toString().equals("No Filter", ignoreCase = true))
                        currentKeyword = ""
                    else
                        currentKeyword = menuItem.title.toString()

                    bTop3 = menuItem.title.toString().equals("Top 3 / Division", ignoreCase = true)
                    byDivision = true
                    fetchResults()
                    true
                }

                popupMenu.show()
            }
        }

        // Every item except settings falls through to the default handling after its own work.
        return super.onOptionsItemSelected(item)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var bChanged = false

        // No data means nothing was chosen, so the columns stay as they are.
        if (data == null)
            return

        val dis1 = data.getStringExtra("gemini_display1")
        val dis2 = data.getStringExtra("gemini_display2")
        val dis3 = data.getStringExtra("gemini_display3")
        val dis4 = data.getStringExtra("gemini_display4")
        val dis5 = data.getStringExtra("gemini_display5")

        // An empty first column counts as no choice.
        if(dis1.isEmpty())
            return

        // The comparison ignores case, so a change only in case ("chip" for "Chip") does not
        // refetch.
        if (!display1.equals(dis1, ignoreCase = true) || !display2.equals(dis2, ignoreCase = true) || !display3.equals(dis3, ignoreCase = true)
                || !display4.equals(dis4, ignoreCase = true) || !display5.equals(dis5, ignoreCase = true))
            bChanged = true

        if(!bChanged)
            return

        display1 = dis1
        display2 = dis2
        display3 = dis3
        display4 = dis4
        display5 = dis5
        fetchResults()
    }

    override fun onRefresh() {
        fetchDivision()
    }

    private fun fetchDivision() {
        // Cleared up front, so a failed request leaves the filter popup with no divisions.
        divisionList.clear()
        val url = WebApiType.division.url(tableName)

        val divisionRequest = JsonArrayRequest(url,
                Response.Listener { response ->
                    Log.d(GEMINI, response.toString())
                    var bHasChip = false
                    // An empty response keeps the current display1 and still fetches results.
                    if (response.length() > 0) {
                        for (i in 0 until response.length())
                            try {
                                // Each division row is an array whose first element is the name. A
                                // row that isn't shaped this way ends the list here, and the results
                                // are still fetched.
                                val division = response.getJSONArray(i).get(0)
                                divisionList.add(division as String)
                                if (!bHasChip && division.equals("Chip", ignoreCase = true))
                                    bHasChip = true
                            } catch (e: JSONException) {
                                break
                            }

                        // without a Chip column, show Gun or Total Time first
                        if (!bHasChip)
                            for (name in divisionList)
                                if (name.equals("Gun", ignoreCase = true) || name.equals("Total Time", ignoreCase = true)) {
                                    display1 = name
                                    break
                                }
                    }
                    // Results are fetched only after the divisions, so the display1 chosen above
                    // is already in the query. On error this is skipped and only the spinner is
                    // stopped.
                    fetchResults()
                }, Response.ErrorListener { error ->
            Log.e(GEMINI, "Server Error: " + error.message)
            Toast.makeText(applicationContext, error.message, Toast.LENGTH_LONG).show()
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        })

        // Five-second timeout and a single retry.
        divisionRequest.retryPolicy = DefaultRetryPolicy(
                5000,
                1,
                1.0f)
        GeminiApplication.instance!!.addToRequestQueue(divisionRequest)
    }

    private fun fetchResults() {

        // A fresh list arrives unsorted. Resetting this makes the next header click start
        // ascending instead of toggling.
        currentSortColumn = 0
        var enDisplay5 = ""
        var enDisplay4 = ""
        var enDisplay3 = ""
        var enDisplay2 = ""
        var enDisplay1 = ""
        var enCurrentKeyword = ""
        var url = ""

        // Values are form-encoded as UTF-8, so "Total Time" becomes "Total+Time". With no keyword,
        // no filter and only Chip shown, the query ends
        // "&key_word=&exact=0&byDivision=0&displayColumn1=Chip&displayColumn2=&…&top3=0".
        try {
            enDisplay1 = URLEncoder.encode(display1, "UTF-8")
            enDisplay2 = URLEncoder.encode(display2, "UTF-8")
            enDisplay3 = URLEncoder.encode(display3, "UTF-8")
            enDisplay4 = URLEncoder.encode(display4, "UTF-8")
            enDisplay5 = URLEncoder.encode(display5, "UTF-8")
            enCurrentKeyword = URLEncoder.encode(currentKeyword, "UTF-8")
            url = WebApiType.results.url(tableName + "&key_word=" + enCurrentKeyword + "&exact=" + 0 + "&byDivision=" +
                    (if (byDivision) 1 else 0) + "&displayColumn1=" + enDisplay1 + "&displayColumn2=" + enDisplay2 + "&displayColumn3=" + enDisplay3 + "&displayColumn4=" + enDisplay4 + "&displayColumn5=" + enDisplay5 + "&top3=" + if (bTop3) 1 else 0)
            Log.d(GEMINI, "URL = $url")
        } catch (e: UnsupportedEncodingException) {
        }

        // Every fetch shows the spinner, including those started from search, filter or the column
        // picker.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true

        val resultsRequest = JsonArrayRequest(url,
                Response.Listener { response ->
                    Log.d(GEMINI, response.toString())
                    val items = ArrayList<QuickResult>()
                    if (response.length() > 0) {
                        for (i in 0 until response.length()) {
                            try {
                                // Row layout: index 0 is overall, index 1 goes to the QuickResult
                                // constructor, 2 and 3 are first and last names, and 4 onward are
                                // the display columns in order. Escaped apostrophes are restored,
                                // so "O\'Neil" becomes "O'Neil".
                                val row = response.getJSONArray(i)
                                val result = QuickResult(row.getInt(1))
                                result.overall = row.getInt(0)
                                result.firstName = row.getString(2).replace("\\'", "'")
                                result.lastName = row.getString(3).replace("\\'", "'")
                                // The row length decides how many display values are read: 5 gives
                                // one, 6 two and 7 three. Rows of 8 or 9 are read only when more
                                // than three columns are shown.
                                if (row.length() == 5)
                                    result.display1 = row.getString(4)
                                else if (row.length() == 6) {
                                    result.display1 = row.getString(4)
                                    result.display2 = row.getString(5)
                                } else if (row.length() == 7) {
                                    result.display1 = row.getString(4)
                                    result.display2 = row.getString(5)
                                    result.display3 = row.getString(6)
                                } else if (columnCount > 3)
                                    if (row.length() == 8) {
                                        result.display1 = row.getString(4)
                                        result.display2 = row.getString(5)
                                        result.display3 = row.getString(6)
                                        result.display4 = row.getString(7)
                                    } else if (row.length() == 9) {
                                        result.display1 = row.getString(4)
                                        result.display2 = row.getString(5)
                                        result.display3 = row.getString(6)
                                        result.display4 = row.getString(7)
                                        result.display5 = row.getString(8)
                                    }

                                // An all-zero time is shown as N/A. The match is exact, so only
                                // the string "00:00:00" is replaced.
                                if (result.display1 == "00:00:00")
                                    result.display1 = "N/A"

                                if (result.display2 == "00:00:00")
                                    result.display2 = "N/A"

                                if (result.display3 == "00:00:00")
                                    result.display3 = "N/A"

                                if (result.display4 == "00:00:00")
                                    result.display4 = "N/A"

                                if (result.display5 == "00:00:00")
                                    result.display5 = "N/A"

                                // Each result carries its table and race title along with the row
                                // data.
                                result.tableName = tableName
                                result.raceTitle = displayTitle

                                // adding item to list
                                items.add(result)
                            } catch (e: JSONException) {
                                // A malformed row drops the rows gathered so far and ends the loop.
                                runOnUiThread { showToast("Fail to download the results.  Please try again.") }
                                items.clear()
                                break
                            }

                        }
                    }
                    // Refresh comes before setHeader because setHeader reads the adapter's item
                    // count.
                    runOnUiThread {
                        adapter.refresh(items)
                        setHeader()
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    }
                }, Response.ErrorListener { error ->
            Log.e(GEMINI, "Server Error: " + error.message)
            runOnUiThread {
                // The toast appears only when the error has a message. The rows already shown stay
                // in the list.
                if (error.message != null)
                    showToast(error.message!!)
            }
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        })

        GeminiApplication.instance!!.addToRequestQueue(resultsRequest)
    }

    /**
     * Sorts the loaded list in memory. No request is made.
     */
    fun HeaderOnClick(v: View) {
        val oldSortIndex = currentSortColumn
        var bAscending: Boolean? = true

        val tvHeader = findViewById<HeaderButton>(v.id)
        val sBtnText = tvHeader.text.toString()

        // A header with no text has no column behind it, so the click is ignored.
        if (sBtnText.isEmpty())
            return

        // The clicked button either flips direction (if it was already the sort column) or starts
        // ascending. Every other button is cleared. Example: clicking header2 twice sorts
        // ascending, then descending.
        for ((i, btnId) in headerButtons.withIndex()) {

            // small screens show no header buttons past the overall column
            if(columnCount == COLUMN_COUNT_SMALL_SCREEN && i == COLUMN_COUNT_SMALL_SCREEN + 1)
                break

            val headerBtn = findViewById<HeaderButton>(btnId)
            if (v.id == btnId) {
                if (oldSortIndex == v.id)
                    headerBtn.toggleAscending()
                else
                    headerBtn.setAscending(true, true)

                bAscending = headerBtn.ascending
            } else
                headerBtn.setAscending(false, false)
        }

        // The view id itself serves as the sort index passed to the comparator.
        currentSortColumn = v.id

        val headerComparator = HeaderComparator()
        headerComparator.setSortIndex(currentSortColumn)
        headerComparator.setAscending(bAscending)
        // Columns with "Place" in the title, or titled "Age", are compared as numbers.
        headerComparator.setIsNumber(sBtnText.contains("Place") || sBtnText.equals("Age", ignoreCase = true))

        // Sorts the adapter's list in place, then redraws it.
        Collections.sort(adapter.list, headerComparator)
        adapter.notifyDataSetChanged()
    }

    internal fun setHeader() {
        // For example, one row gives "1 Result", and 12 rows after filtering by division 5K give
        // "12 Results (Keyword: 5K)", since a division filter stores its name as the keyword.
        var count = adapter.itemCount.toString() + if (adapter.itemCount == 1) " Result" else " Results"
        if (currentKeyword.isNotEmpty())
            count += " (Keyword: $currentKeyword)"
        findViewById<TextView>(R.id.counter).text = count

        val header1 = findViewById<HeaderButton>(R.id.header1)
        val header2 = findViewById<HeaderButton>(R.id.header2)
        val header3 = findViewById<HeaderButton>(R.id.header3)

        header1.setTextAndVisibility(display1)
        header2.setTextAndVisibility(display2)
        header3.setTextAndVisibility(display3)

        // header4 and header5 are set only when five columns are shown.
        if(columnCount > 3)
        {
            val header4 = findViewById<HeaderButton>(R.id.header4)
            val header5 = findViewById<HeaderButton>(R.id.header5)

            header4.setTextAndVisibility(display4)
            header5.setTextAndVisibility(display5)
        }
    }

    /**
     * Stores the same fields onCreate restores. The division list and result rows are not saved,
     * because onCreate fetches them again.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString("display1", display1)
        savedInstanceState.putString("display2", display2)
        savedInstanceState.putString("display3", display3)
        savedInstanceState.putString("display4", display4)
        savedInstanceState.putString("display5", display5)
        savedInstanceState.putInt("currentSortColumn", currentSortColumn)
        savedInstanceState.putString("currentKeyword", currentKeyword)
        savedInstanceState.putBoolean("byDivision", byDivision)
        savedInstanceState.putBoolean("bTop3", bTop3)
        savedInstanceState.putInt("columnCount", columnCount)
        super.onSaveInstanceState(savedInstanceState)
    }

    companion object {

        /**
         * Column counts for the two layouts. The larger matches the recycler view tagged "5".
         */
        val COLUMN_COUNT_SMALL_SCREEN = 3

        val COLUMN_COUNT_LARGE_SCREEN = 5
    }
}
