/*
 * Shows one tab per chartable column of a selected event table, and reloads that list on
 * swipe-to-refresh. onCreate reads the event and table name from the intent extras and picks a
 * layout by API level. It then posts the first fetchColumn. fetchColumn asks WebCoordinator for
 * the table's columns. handleResponse filters them, builds the tab titles and installs a pager
 * adapter on the UI thread, while swipeRefreshLayout() stops the spinner. tableName is used both
 * in the request and by the pager adapter.
 */
package net.talvinex.Gemini

import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import net.talvinex.database.Event
import org.json.JSONArray
import org.json.JSONException

class ChartActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener {

    private var mViewPager: GeminiViewPager? = null
    private var tableName: String = ""
    private var displayTitle = ""
    private var selectedEvent: Event? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras, tableName stays empty, so the request carries only the time_only
        // parameter.
        if (intent.extras != null) {
            selectedEvent = intent.getSerializableExtra("gemini_selected_event") as Event
            tableName = intent.getStringExtra("gemini_selected_table_name")
            displayTitle = intent.getStringExtra("gemini_selected_display_name")
            title = "$displayTitle Charts"
        } else {
            title = "Charts"
        }

        // API 23 and up uses a layout with TabLayout, while older versions use SlidingTabLayout;
        // setViewPager repeats this same check to cast the tab view correctly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setContentView(R.layout.activity_chart_m)
        } else {
            setContentView(R.layout.activity_chart)
        }

        mViewPager = findViewById(R.id.viewpager)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        swipeRefreshLayout?.setOnRefreshListener(this)

        swipeRefreshLayout?.run {
            // Posting runs the first fetch after the view is attached, so the refresh indicator
            // can appear.
            post {
                swipeRefreshLayout?.isRefreshing = true
                fetchColumn()
            }
        }

    }

    private fun setViewPager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val tabs = findViewById<TabLayout>(R.id.sliding_tabs)
            tabs.setupWithViewPager(mViewPager)
            tabs.setSelectedTabIndicatorHeight(6)
        } else {
            run {
                val tabs = findViewById<SlidingTabLayout>(R.id.sliding_tabs)
                tabs.setDistributeEvenly(true)
                tabs.setViewPager(mViewPager)
            }
        }
    }

    override fun onRefresh() {
        fetchColumn()
    }

    private fun fetchColumn() {
        this.swipeRefreshLayout?.isRefreshing = true
        // The table name and the extra parameter form one argument; for table "t" it is
        // "t&time_only=1".
        WebCoordinator.handleRequest(WebApiType.columns, "$tableName&time_only=1", this)
    }

    /**
     * Clears the refresh indicator that fetchColumn set.
     */
    override fun swipeRefreshLayout() {
        this.swipeRefreshLayout?.isRefreshing = false
    }

    override fun handleResponse(jArray: JSONArray) {
        // The two fixed tabs always come first, whatever the response holds.
        val chartList = ArrayList<String>()
        chartList.add("Division")
        chartList.add("Finish Time")

        if (jArray.length() > 0) {
            val arrayLength = jArray.length()
            for (index in 0 until arrayLength) {
                try {
                    val fieldUpper = jArray.getString(index).toUpperCase()

                    val columnName = jArray.getString(index)

                    // Skips time columns and any column containing PACE. For example,
                    // ["Name","Chip","Age"] yields Division, Finish Time, Name, Age.
                    if (fieldUpper.equals("GUN", true) || fieldUpper.equals("TOTAL TIME", true) ||
                            fieldUpper.equals("CHIP", true) || fieldUpper.contains("PACE") ||
                            fieldUpper.equals("T1", true) ||
                            fieldUpper.equals("T2", true)) {
                        continue
                    }
                    chartList.add(columnName)
                } catch (je: JSONException) {
                    // A bad element resets the list to the two defaults, but the loop keeps going,
                    // so later columns can still be added.
                    chartList.clear()
                    chartList.add("Division")
                    chartList.add("Finish Time")
                    runOnUiThread { showToast("Fail to download the list of charts.  Please try again.") }
                }

            }
        }

        // When at least one extra column survived, the second tab is renamed. The example above
        // becomes Division, Finish, Name, Age.
        if (chartList.size > 2) {
            chartList.set(1, "Finish")
        }

        // View changes must run on the UI thread. setViewPager follows setting the adapter so the
        // tabs have pages to read.
        runOnUiThread {
            mViewPager!!.adapter = ChartFragmentPagerAdapter(supportFragmentManager, chartList, tableName)
            setViewPager()
        }

    }
}
