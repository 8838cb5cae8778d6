/*
 * Shows one athlete's result for a selected event. onCreate reads the event, the athlete and two
 * flags from the intent, then posts a refresh that calls fetchOneResult, which sends the request
 * through WebCoordinator. The reply reaches handleResponse, which turns a header array and a value
 * array into TableRow lists and hands them to the adapter on the UI thread. swipeRefreshLayout
 * stops the spinner. The menu offers adding a favorite or, when the screen was opened from
 * favorites, deleting the stored bookmark after a confirmation, plus sharing a message built by
 * the adapter.
 */
package net.talvinex.Gemini

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import kotlinx.android.synthetic.main.activity_one_result_list.*
import net.talvinex.database.Bookmark
import net.talvinex.database.Event
import net.talvinex.database.GeminiDatabaseHelper
import net.talvinex.database.QuickResult
import org.json.JSONArray
import org.json.JSONException

class OneResultListActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener {

    private var selectedEvent: Event? = null
    private var selectedAthlete: QuickResult? = null
    /**
     * Set from the intent; it picks which favorite menu item is visible and which toast a parse
     * failure shows.
     */
    private var fromFavorites: Boolean = false

    private lateinit var adapter: OneResultListAdaptor

    /**
     * When true, headers go into their own TableRow above each values row in handleResponse; it is
     * also passed to the adapter and to generateShareMessage.
     */
    internal var bTablet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_result_list)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras are required, because the non-null casts throw if either one is missing.
        selectedEvent = intent.getSerializableExtra("gemini_selected_event") as Event
        selectedAthlete = intent.getSerializableExtra("gemini_selected_athlete") as QuickResult
        fromFavorites = (intent.getBooleanExtra("gemini_from_favorites", false))
        bTablet = intent.getBooleanExtra("gemini_is_tablet", false)

        selectedAthlete?.let {
            setTitle("${it.firstName} ${it.lastName}")
        }

        adapter = OneResultListAdaptor(this, bTablet)
        val listView = findViewById<ListView>(android.R.id.list)
        listView.adapter = adapter

        swipe_refresh_layout.setOnRefreshListener(this)

        // Posted so that the spinner is set and the first fetch starts after the view is laid out.
        swipe_refresh_layout.post(Runnable {
            swipe_refresh_layout.setRefreshing(true)

            fetchOneResult()
        })

    }

    override fun onRefresh() {
        fetchOneResult()
    }

    private fun fetchOneResult() {
        // Without an athlete there is nothing to query, so no request is sent and the spinner is
        // not started.
        val athleteObj = selectedAthlete ?: return

        swipe_refresh_layout.setRefreshing(true)
        adapter.setAthleteName(athleteObj.firstName + " " + athleteObj.lastName)

        // Example: tableName "t", names "Ann" and "Lee" and id 42 give
        // "t&first_name=Ann&last_name=Lee&bib_number=42"; the athlete's id is sent as the bib
        // number.
        val query = athleteObj.tableName + "&first_name=" + athleteObj.firstName + "&last_name=" + athleteObj.lastName + "&bib_number=" + athleteObj.id
        WebCoordinator.handleRequest(WebApiType.shareMessage, query, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_1_result, menu)

        // Exactly one of the two items is visible: add when the screen was not opened from
        // favorites, delete when it was.
        val add = menu.findItem(R.id.add_favorite);
        val delete = menu.findItem(R.id.delete_favorite);
        add.isVisible = !fromFavorites
        delete.isVisible = fromFavorites
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val msg = adapter.generateShareMessage(bTablet)
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            R.id.add_favorite -> {
                if (selectedEvent != null || selectedAthlete != null) {
                    val gemini = GeminiDatabaseHelper(this)
                    if (gemini.add1Favorite(selectedEvent!!, selectedAthlete!!)) {
                        showSnackbar(R.string.added_to_favorites, true)
                    }
                }
            }
            // The athlete is cast to Bookmark to get its rowId. After the user confirms, that row
            // is deleted, and a successful delete closes the screen through onBackPressed.
            R.id.delete_favorite -> {
                (selectedAthlete as Bookmark?)?.let { bookmark ->
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.confirm_delete_one)
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setPositiveButton(R.string.ok) { _, _ ->
                        val gemini = GeminiDatabaseHelper(this)
                        if (gemini.delete1Favorite(bookmark.rowId.toString())) {
                            onBackPressed()
                        }
                    }
                    builder.setNegativeButton(R.string.cancel) { _, _ -> }
                    builder.show()
                }

            }
            R.id.share -> {
                showSnackbar(R.string.copied_to_clipboard, true)

                GeminiApplication.instance!!.shareMessage(msg)
            }
        }
        // Handled items still fall through to the superclass, so its return value is what the
        // caller gets.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops the spinner that onCreate and fetchOneResult started.
     */
    override fun swipeRefreshLayout() {
        swipe_refresh_layout.setRefreshing(false)
    }

    override fun handleResponse(jArray: JSONArray) {
        //parse response
        val allData = ArrayList<TableRow>()
        // Element 0 holds the column headers and element 1 the matching values, read index by
        // index. An empty reply skips parsing, and the adapter gets an empty list.
        if (jArray.length() > 0) {
            try {
                val headerObj = jArray.getJSONArray(0)
                val valueObj = jArray.getJSONArray(1)
                var row = TableRow()
                row.type = TableRow.TYPE_3COL_HEADER
                var rowValues = TableRow()
                for (index in 0..headerObj.length() - 1) {
                    val header_data = headerObj.getString(index)
                    val value_data = valueObj.getString(index)
                    // Columns the adapter treats as athlete info are left out of the table. Only
                    // when such a column is the last one does it flush the rows still being
                    // filled.
                    if (adapter.isAthleteInfo(header_data, value_data)) {
                        if (index == headerObj.length() - 1) {
                            // Add last columns without delayed
                            if (bTablet)
                                allData.add(row)
                            allData.add(rowValues)
                        } else {
                            // We don't need athlete info in list
                            continue
                        }
                    } else {
                        // On a tablet the header goes into the separate header row. On a phone the
                        // header and its value sit side by side in one row.
                        if (bTablet)
                            row.add(header_data)
                        else
                            rowValues.add(header_data)
                        rowValues.add(value_data)

                        // isAllFilled decides how many columns fit in a row; the last column
                        // flushes whatever is left.
                        if ((bTablet && row.isAllFilled(bTablet) ||
                                !bTablet && rowValues.isAllFilled(bTablet))
                                || index == headerObj.length() - 1) {
                            // Example on a phone, with headers [A,B,C] and values [1,2,3]:
                            // rowValues grows as A,1,B,2 and is added whenever isAllFilled reports
                            // it full, and again at C, the last index. On a tablet the header row
                            // is added just before its values row, and a fresh TYPE_3COL_HEADER
                            // row is started.
                            if (bTablet) {
                                allData.add(row)
                                row = TableRow()
                                row.type = TableRow.TYPE_3COL_HEADER
                            }

                            allData.add(rowValues)
                            rowValues = TableRow()
                        }
                    }
                }
            } catch (e: JSONException) {
                // A favorite gets a hint to re-save the record; otherwise the toast suggests a
                // network error.
                if (fromFavorites)
                    showToast("Please go to the results page and re-save this record.")
                else
                    showToast("Possibly a network error.  Please try later.")
            }
        }

        // Runs even after a parse failure, so the adapter gets whatever rows were added before the
        // exception. They come with the event title, the formatted post date, "city, state" and
        // the athlete's race title.
        runOnUiThread {
            adapter.setRaceInfo(allData,
                    selectedEvent!!.postTitle,
                    GeminiApplication.instance!!.getPostDate(selectedEvent!!.postDate),
                    selectedEvent!!.city + ", " + selectedEvent!!.state,
                    selectedAthlete!!.raceTitle)
        }
    }
}
