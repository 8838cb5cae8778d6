/*
 * Lists the events of one month and opens a race list for a tapped event. onCreate reads the month
 * number and year from the extras, sets the title and starts a fetch from a posted task; a pull to
 * refresh fetches again. fetchEvents hands a year-and-month query to WebCoordinator. Results come
 * back through handleResponse, which turns the JSON records into Event objects and refreshes the
 * adapter on the UI thread, while swipeRefreshLayout stops the spinner.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import net.talvinex.database.Event
import org.json.JSONArray
import org.json.JSONException

class OneMonthListActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: EventListAdaptor
    private var eventYear = "2015"
    private var eventMonth = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_month_list)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mBundle = intent.extras
        if (mBundle != null) {
            // getInt gives 0 when the month is absent, and any value outside 1 to 12 leaves the
            // title unchanged.
            eventMonth = mBundle.getInt("gemini_selected_month")
            eventYear = mBundle.getString("gemini_selected_year", "2015")
            when (eventMonth) {
                1  -> title = "January $eventYear"
                2  -> title = "February $eventYear"
                3  -> title = "March $eventYear"
                4  -> title = "April $eventYear"
                5  -> title = "May $eventYear"
                6  -> title = "June $eventYear"
                7  -> title = "July $eventYear"
                8  -> title = "August $eventYear"
                9  -> title = "September $eventYear"
                10 -> title = "October $eventYear"
                11 -> title = "November $eventYear"
                12 -> title = "December $eventYear"
            }
        }
        adapter = EventListAdaptor(this, ArrayList(), R.layout.gemini_one_month_layout)

        val listView = findViewById<ListView>(android.R.id.list)
        listView.adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)
        // The first load runs from a posted task after onCreate has returned, with the spinner
        // already set.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).post {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            fetchEvents()
        }

        findViewById<ListView>(android.R.id.list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long){
                val item: Event = adapter.getItem(position) as Event
                val intent = Intent(this@OneMonthListActivity, RaceListActivity::class.java)
                intent.putExtra("gemini_selected_event", item)
                startActivity(intent)
            }
        }
    }

    override fun onRefresh() {
        fetchEvents()
    }

    private fun fetchEvents() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        // A year of 2016 in any letter case is replaced by "0", and the field keeps that value for
        // later refreshes.
        if (eventYear.equals("2016",ignoreCase = true)) {
            eventYear = "0"
        }
        // Appends the month as a second query parameter. For example, year "2015" and month 3 give
        // "2015&month=3".
        val yearMonth: String = eventYear + "&month=" + eventMonth.toString()
        WebCoordinator.handleRequest(WebApiType.events, yearMonth, this)
    }

    override fun swipeRefreshLayout() {
        // Only clears the spinner. fetchEvents sets it, so each fetch relies on this being called
        // to stop it.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    override fun handleResponse(jArray: JSONArray) {
        val newEventList = arrayListOf<Event>()
        if (jArray.length() > 0) {
            for (i in 0 until jArray.length()) {
                try {
                    val obj = jArray.getJSONObject(i)
                    val id = obj.getInt("ID")
                    val name = obj.getString("post_title")
                    val date = obj.getString("post_date")
                    val state = obj.getString("_grr_race_location_state")
                    val city = obj.getString("_grr_race_location_city")
                    val event = Event(id, name, date, state, city)
                    newEventList.add(event)
                } catch (e: JSONException) {
                    // A malformed record empties the list and ends the loop, so no event of that
                    // reply is shown.
                    newEventList.clear()
                    runOnUiThread {
                    showToast("No events found")
                    }
                    break
                }
            }
        }
        // An empty reply shows a toast. The adapter is refreshed in every case, so old events are
        // always replaced, even by an empty list.
        runOnUiThread {
            if (jArray.length() == 0) {
                showToast("No events found")
            }
            adapter.refresh(newEventList)
        }
    }
}
