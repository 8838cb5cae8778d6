/*
 * Shows the columns of one table as a tappable list and lets the user pick up to columnCount of
 * them, returning the picks in the order they were chosen. onCreate reads the count, table name
 * and current display names from the intent, wires the list to a ColumnListAdaptor and posts the
 * first fetchColumn. fetchColumn clears the adapter and asks WebCoordinator for the table's
 * columns. handleResponse filters the JSON names, loads them on the UI thread and marks the
 * earlier display names as selected again. onBackPressed turns the adapter's ordered selection
 * back into display1 to display5 and sets them as the result.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import org.json.JSONArray
import org.json.JSONException

// Lets the user select the columns to display.
class ColumnListActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener{

    /**
     * Maximum number of selectable columns; stays 3 unless the intent supplies
     * gemini_column_count. Values above 3 also bring display4 and display5 into use.
     */
    private var columnCount :Int = 3
    private var tableName :String = ""
    /**
     * Column names chosen before this screen opened, overwritten with the new picks on back; an
     * empty string means no column in that slot.
     */
    private var display1 = ""
    private var display2 = ""
    private var display3 = ""
    private var display4 = ""
    private var display5 = ""
    /**
     * Created in onCreate before any fetch, since fetchColumn, onBackPressed and handleResponse
     * all use it.
     */
    private lateinit var adapter: ColumnListAdaptor


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_column_list)


        //get extras
        if (intent.extras != null) {
            // All reads sit inside the extras check, so without extras the defaults above stay:
            // three columns, an empty table name and no preselected columns.
            this.columnCount = intent.getIntExtra("gemini_column_count", columnCount)
            this.tableName = intent.getStringExtra("gemini_selected_table_name")
            this.display1 = intent.getStringExtra("gemini_display1")
            this.display2 = intent.getStringExtra("gemini_display2")
            this.display3 = intent.getStringExtra("gemini_display3")
            // display4 and display5 are only read when more than three columns are allowed.
            if (columnCount > 3) {
                this.display4 = intent.getStringExtra("gemini_display4")
                this.display5 = intent.getStringExtra("gemini_display5")
            }
        }

        // For example, a count of 5 gives the title Columns (Select up to 5).
        this.title = "Columns (Select up to $columnCount)"

        //setup the source for the list
        adapter = ColumnListAdaptor(this,this.columnCount)

        val list = findViewById<ListView>(android.R.id.list)
        //link the array adapter
        list.adapter = adapter

        // SwipeRefreshLayout
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)

        // Get a list of Eligible Fields.

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).post(object : Runnable {
            // Posting to the layout defers the first fetch until the view is queued for drawing,
            // so the spinner can show; later pull-downs arrive through onRefresh.
            override fun run() {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true

                fetchColumn()
            }
        })

        list.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Toggles the row: a selected row is removed from the order, and an unselected one
                // is appended only while fewer than columnCount are picked.
                adapter.setSelected(position)
            }
        }

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true) // show back button
            supportActionBar!!.setDisplayShowHomeEnabled(true) // show back button
        }
    }

    override fun onRefresh() {
        fetchColumn()
    }

    private fun fetchColumn() {
        // Clearing empties both the column names and the selection, so selections are rebuilt from
        // the display fields in handleResponse.
        adapter.clear()

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true

        // Get a list of Eligible Fields.
        WebCoordinator.handleRequest(WebApiType.columns, this.tableName, this)
    }

    override fun onBackPressed() {

        // Slots are reset first so that slots past the last selection come back empty.
        this.display1 = ""
        this.display2 = ""
        this.display3 = ""
        this.display4 = ""
        this.display5 = ""

        // Selections are read in the order they were made, and the first empty result ends the
        // loop. For example, picks at rows 4 then 1 set display1 to row 4's name and display2 to
        // row 1's name, leaving display3 to display5 empty.
        for (i in 0 until columnCount) {
            val item = this.adapter.getSelectedColumn(i)
            if (item.isNullOrEmpty()) {
                break
            }
            else {
                if (i==0) {
                    this.display1 = item
                }
                if (i==1) {
                    this.display2 = item
                }
                if (i==2) {
                    this.display3 = item
                }
                if (i==3) {
                    this.display4 = item
                }
                if (i==4) {
                    this.display5 = item
                }
            }
        }

        // All five extras are always sent, even when columnCount is 3.
        val theIntent = Intent()
        theIntent.putExtra("gemini_display1", display1)
        theIntent.putExtra("gemini_display2", display2)
        theIntent.putExtra("gemini_display3", display3)
        theIntent.putExtra("gemini_display4", display4)
        theIntent.putExtra("gemini_display5", display5)

        setResult(Activity.RESULT_OK, theIntent)
        super.onBackPressed()
    }

    // Override the MenuButton back-button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) { // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                // The Up button reuses the back path, so it returns the same result.
                this.onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun swipeRefreshLayout() {
        // Stops the spinner that fetchColumn starts.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    override fun handleResponse(jArray: JSONArray) {
        val theColumnSet = ArrayList<String>()

        if (jArray.length() > 0) {

            // we should populate everything here

            for (i in 0 until jArray.length()) {
                var columnName = ""
                try {
                    columnName = jArray.getString(i)

                    // Names are compared ignoring case, so for example bib or id are left out,
                    // while any other name is kept in the order received.
                    if (!columnName.equals("First Name", true) &&
                            !columnName.equals("Last Name", true) &&
                            !columnName.equals("Overall", true) &&
                            !columnName.equals("Bib", true) &&
                            !columnName.equals("State", true) &&
                            !columnName.equals("Country", true) &&
                            !columnName.equals("Total Runners", true) &&
                            !columnName.equals("TOTAL COMPETITORS", true) &&
                            !columnName.equals("Gender Total", true) &&
                            !columnName.equals("Division Total", true) &&
                            !columnName.equals("ID", true))
                    {
                        theColumnSet.add(columnName)
                    }
                } catch (e: JSONException) {

                    // A bad entry empties what was collected so far.
                    showToast("Fail to download the list of columns.  Please try again.")


                    theColumnSet.clear()
                }
            }
        }

        // Adapter changes and toasts are posted to the UI thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                // An empty array still reaches addData, leaving the list empty.
                if (jArray.length() == 0) {
                    showToast("Fail to download the list of columns.  Please try again.")
                }

                adapter.addData(theColumnSet)
                // Earlier choices are matched by name, ignoring case, and appended in slot order
                // so their numbers stay the same; names missing from the new list are skipped.
                adapter.addSelected(display1)
                adapter.addSelected(display2)
                adapter.addSelected(display3)
                if (columnCount > 3) {
                    adapter.addSelected(display4)
                    adapter.addSelected(display5)
                }
                adapter.notifyDataSetChanged()
            }
        })
    }
}
