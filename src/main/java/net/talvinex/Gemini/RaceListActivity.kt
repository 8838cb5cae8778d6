/*
 * Lists the sub-races of one event. onCreate takes the event from the intent, posts a first fetch
 * of its sub-races by post id, and wires list clicks to open a search or a chart screen.
 * handleResponse parses the reply into EventSubrace objects and refreshes the adapter on the UI
 * thread, and swipeRefreshLayout stops the spinner.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.AdapterView
import android.widget.ListView
import kotlinx.android.synthetic.main.activity_race_list.*
import net.talvinex.database.Event
import net.talvinex.database.EventSubrace
import org.json.JSONArray
import org.json.JSONException

class RaceListActivity : GeminiActivity(), SwipeRefreshLayout.OnRefreshListener {

    private var selectedEvent: Event? = null

    private lateinit var adapter: RaceListAdaptor
    /**
     * The event id from the intent; it is the request parameter and is stored in each parsed
     * EventSubrace. It stays 0 if no event was read.
     */
    private var postId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is read before super.onCreate to set postId and the title. A missing extra
        // throws, because the cast is non-null.
        selectedEvent = intent.getSerializableExtra("gemini_selected_event") as Event
        selectedEvent?.let {
            postId = it.id
            title = it.postTitle
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_race_list)

        supportActionBar!!.setDisplayShowHomeEnabled(true)

        adapter = RaceListAdaptor(this, ArrayList())
        val listView = findViewById<ListView>(android.R.id.list)
        listView.adapter = adapter

        swipe_refresh_layout.setOnRefreshListener(this)

        swipe_refresh_layout.post(Runnable {
            swipe_refresh_layout.setRefreshing(true)

            fetchSubraces()
        })

        listView.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView, view, index, _ ->
            if (index == 0 || index == adapter.trueCount + 1)
                return@OnItemClickListener
            //Calculate index
            var bSearchable = true
            var trueIndex = 0
            if (index > 0 && index <= adapter.trueCount) {
                trueIndex = index
            }
            if (index > adapter.trueCount + 1) {
                trueIndex = index - 1 - adapter.trueCount
                bSearchable = false
            }

            val item = adapter.getItem(trueIndex) as EventSubrace
            val intent = Intent(this, if (bSearchable) SearchableActivity::class.java else ChartActivity::class.java)
            // The chosen screen gets the sub-race's table and display names plus the whole event.
            intent.putExtra("gemini_selected_table_name", item.table_name)
            intent.putExtra("gemini_selected_display_name", item.display_name)
            intent.putExtra("gemini_selected_event", selectedEvent)
            startActivity(intent)
        })
    }

    override fun onRefresh() {
        fetchSubraces()
    }

    private fun fetchSubraces() {
        swipe_refresh_layout.setRefreshing(true)

        WebCoordinator.handleRequest(WebApiType.subraces, postId.toString(), this)
    }

    override fun swipeRefreshLayout() {
        swipe_refresh_layout.setRefreshing(false)
    }

    override fun handleResponse(jArray: JSONArray) {
        //parse response
        val newList = ArrayList<EventSubrace>()
        if (jArray.length() > 0) {
            // Each element must be an array of [id, race title, table name], read by position.
            for (i in 0..jArray.length() - 1) {
                try {
                    val subraceInfo = jArray.getJSONArray(i)
                    val id = subraceInfo.getInt(0)
                    val race_title = subraceInfo.getString(1)
                    val table_name = subraceInfo.getString(2)
                    newList.add(EventSubrace(id, postId, race_title, table_name))
                } catch (e: JSONException) {
                    // Entries parsed so far are dropped and the loop ends, so the whole reply
                    // counts as failed.
                    newList.clear()
                    runOnUiThread {
                        showToast("Fail to download the list of races.  Please try again.")
                    }
                    break
                }
            }
        }

        runOnUiThread {
            // An empty reply shows the same failure toast. A parse failure has already shown one
            // and left newList empty, so in both cases refresh clears the list.
            if (jArray.length() == 0)
                showToast("Fail to download the list of races.  Please try again.")

            adapter.refresh(newList)
        }
    }

}
