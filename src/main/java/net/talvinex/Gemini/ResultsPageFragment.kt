/*
 * Shows the latest events and the available years in one list that can be pulled to refresh. Each
 * refresh can first apply the user's own background, then asks the server for a list of background
 * image names. Its success handler may load a random image and then chains fetchYears, which
 * parses years and events and hands them to MainListAdaptor on the UI thread. These callbacks
 * share the adapter and the swipe layout, so onCreateView must run before any fetch. Tapping an
 * event row opens its race list, and tapping a year row opens that year's month list.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.BasePostprocessor
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.Random

import net.talvinex.database.Event

import org.json.JSONArray
import org.json.JSONException

class ResultsPageFragment : GeminiFragment(), SwipeRefreshLayout.OnRefreshListener{
    private var mPage: Int = 0
    private var latestEventList = ArrayList<Event>()
    private var resultsPage: View? = null
    private lateinit var adapter: MainListAdaptor
    private var swipeRefreshLayout: GeminiSwipeRefreshLayout? = null
    internal val GEMINI = ResultsPageFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the arguments bundle set by newInstance, because the !! throws without it.
        mPage = arguments!!.getInt(RESULTS_PAGE)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        resultsPage = inflater.inflate(R.layout.gemini_results_page, container, false)
        val listView = resultsPage!!.findViewById<ListView>(android.R.id.list)
        swipeRefreshLayout = resultsPage!!.findViewById<GeminiSwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // The adapter is built on latestEventList and later gets new data only through refresh.
        adapter = MainListAdaptor(requireActivity(), latestEventList)
        listView.adapter = adapter

        swipeRefreshLayout!!.setOnRefreshListener(this)
        // Posted so the spinner turns on after the layout is attached, and then the first fetch
        // starts.
        swipeRefreshLayout!!.post{
            swipeRefreshLayout!!.isRefreshing = true
            fetchBackgroundImage()
        }

        // The row layout mirrors the adapter: 0 and eventCount+1 are headers, 1 to eventCount are
        // events, and later rows are years.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (position == 0 || position == adapter.eventCount + 1) {
                // do nothing
            } else if (position > 0 && position <= adapter.eventCount) { // show race list
                val e = adapter.getEvent(position - 1)
                val c = view.context
                val i = Intent(c, RaceListActivity::class.java)
                i.putExtra("gemini_selected_event", e)
                startActivity(i)
            } else { // show previous list
                // With 5 events, position 8 gives year index 8-5-2=1, which is the second year
                // row.
                val year: String = adapter.getYear(position - adapter.eventCount - 2)
                val c = view.context
                val i = Intent(c, MonthListActivity::class.java)
                i.putExtra("gemini_selected_year", year)
                startActivity(i)
            }
        }
        return swipeRefreshLayout
    }

    override fun onRefresh() {
        fetchBackgroundImage()
    }

    private fun fetchBackgroundImage() {
        // A local image chosen by the user is shown at once, and the server list is still
        // requested below so that events and years load.
        if (GeminiApplication.instance!!.useOwnBackground() && GeminiApplication.instance!!.checkImageExists()) {
            setBackgroundImage(GeminiApplication.instance!!.getBackgroundUri()!!)
        }

        swipeRefreshLayout!!.isRefreshing = true
        // The reply is a list of image file names. fetchYears is called only from here; an empty
        // reply still loads them, but a malformed one leaves the events and years unchanged.
        val imageListRequest = JsonArrayRequest(GeminiApplication.RACE_RESULTS_URL + "/mobile/?action=17",
                Response.Listener<JSONArray> { response ->
                    if (response.length() > 0) {
                        try {
                            if (!GeminiApplication.instance!!.useOwnBackground()) {
                                // Random().nextInt(n) returns an index from 0 to n-1, so any name
                                // in the reply can be picked.
                                val imageUrl = Uri.parse(GeminiApplication.RACE_RESULTS_URL + "/wp-content/plugins/RaceResultsPlugin/images/bw_background/" + response.getString(Random().nextInt(response.length())))
                                setBackgroundImage(imageUrl)
                            }
                            fetchYears()
                        } catch (e: JSONException) {
                        }
                    } else fetchYears()
                    // The spinner stops here as soon as fetchYears is queued, before its reply
                    // arrives.
                    swipeRefreshLayout!!.isRefreshing = false
                }, Response.ErrorListener { error ->
            Log.e(GEMINI, "Server Error: " + error.message)
            // On failure fetchYears is not called, so the list keeps what it showed before.
            swipeRefreshLayout!!.isRefreshing = false
        })

        GeminiApplication.instance!!.addToRequestQueue(imageListRequest)
    }

    private fun setBackgroundImage(imageUrl: Uri) {
        val image = resultsPage!!.findViewById<SimpleDraweeView>(R.id.gemini_background_image)

        val bwPostprocessor = object : BasePostprocessor() {
            override fun getPostprocessorCacheKey(): CacheKey {
                // The key is a constant and does not depend on the image being processed.
                return SimpleCacheKey(GeminiApplication.TAG)
            }

            override fun getName(): String {
                return "bwPostprocessor"
            }
        }

        val request = ImageRequestBuilder
                .newBuilderWithSource(imageUrl)
                .setPostprocessor(bwPostprocessor)
                .build()

        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(image.controller)
                .build()
        image.controller = controller
    }

    private fun fetchYears() {
        val yearGetReq = JsonArrayRequest(GeminiApplication.RACE_RESULTS_URL + "/mobile/?action=1",
                Response.Listener<JSONArray> { response ->
                    Log.d(GEMINI, response.toString())
                    if (response.length() > 0) {
                        val myYears = ArrayList<String>()
                        val latestEvents = ArrayList<Event>()
                        try {
                            // Element 0 is an array of arrays, and the first item of each is a
                            // year string. Entries of "0000" are left out.
                            val years = response.getJSONArray(0)
                            for (i in 0 until years.length()) {
                                val yearArray = years.getJSONArray(i)
                                if (yearArray.get(0) as String != "0000")
                                    myYears.add(yearArray.get(0) as String)
                            }
                            // Each element after the first is one event object, read field by
                            // field into an Event.
                            for (i in 1 until response.length()) {
                                val event = response.getJSONObject(i)
                                val id = event.getInt("ID")
                                val postTitle = event.getString("post_title")
                                val postDate = event.getString("post_date")
                                val eventState = event.getString("_grr_race_location_state")
                                val eventCity = event.getString("_grr_race_location_city")
                                latestEvents
                                        .add(Event(id, postTitle, postDate, eventState, eventCity))
                            }

                            // The reply can arrive after the fragment has detached or its activity
                            // is closing, and then the parsed data is dropped.
                            if (activity == null)
                                return@Listener
                            if (activity!!.isFinishing || activity!!.isDestroyed) {
                                return@Listener
                            }

                            // Both lists replace the adapter contents together. A JSONException
                            // before this point discards them and leaves the adapter unchanged.
                            activity!!.runOnUiThread { adapter.refresh(latestEvents, myYears) }
                        } catch (e: JSONException) {
                        }
                    }
                }, Response.ErrorListener { error -> Log.e(GEMINI, "Server Error: " + error.message) })

        GeminiApplication.instance!!.addToRequestQueue(yearGetReq)
    }

    companion object {
        val RESULTS_PAGE = "RESULTS_PAGE"

        // newInstance constructor for creating fragment with arguments
        fun newInstance(page: Int): ResultsPageFragment {
            val bundle = Bundle()
            // onCreate reads the page number back under this key.
            bundle.putInt(RESULTS_PAGE, page)
            val fragment = ResultsPageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
