/*
 * Shows a map with one marker per bookmark passed in by the launching intent. onCreate reads the
 * serialized bookmark list from the extras and asks the map fragment for its map. onMapReady then
 * sends one geocoding request per bookmark through the app-wide request queue. Each reply places a
 * marker at its first result, and the reply for the last bookmark also moves the camera there. The
 * up button in the action bar acts as back.
 */
package net.talvinex.Gemini

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import net.talvinex.database.Bookmark
import net.talvinex.database.BookmarkWrapper
import org.json.JSONException
import org.json.JSONObject
import android.support.v7.app.AppCompatActivity

class MapActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Bookmarks to plot. It stays empty when the intent has no extras, and onMapReady then sends
     * no requests.
     */
    internal var mList:ArrayList<Bookmark> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val mBundle: Bundle? = intent.extras
        if (mBundle != null) {
            // The sender must put a BookmarkWrapper under this key, because the cast fails on any
            // other value.
            val mW: BookmarkWrapper = mBundle.getSerializable("bookmarkList") as BookmarkWrapper
            mList = mW.bookmarkList
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        title = "Race Map"
    }

    /**
     * Manipulates the map once available.
     * Geocodes each bookmark's city and state, adds a marker for it and
     * centers the camera on the last bookmark.
     */
    override fun onMapReady(map: GoogleMap) {
        // Add a marker using geocoded address
        for (i in mList.indices){
            var address: String = mList.get(i).city
            // Builds the query from city and state joined by an encoded space. For example, city
            // "San Jose" and state "CA" give "San%20Jose%20CA". Only spaces in the city are
            // encoded.
            address = address.replace(Regex(" "), "%20")
            address += "%20"
            address += mList.get(i).state

            val url = GeminiApplication.GEOCODE_URL + "/maps/api/geocode/json?address=" +
                    address +
                    "&sensor=false&key=" + getString(R.string.google_api_key)
            val request = JsonObjectRequest(Request.Method.GET, url, null,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // Only the first geocoding result is used. A reply with no results or
                            // missing fields throws JSONException, which is printed, and no marker
                            // is placed.
                            val location = response.getJSONArray("results").getJSONObject(0)
                                    .getJSONObject("geometry").getJSONObject("location")
                            map.addMarker(MarkerOptions()
                                    .position(LatLng(location.getDouble("lat"),location.getDouble("lng")))
                                    .title("Marker"))
                            // Replies can arrive in any order, so the camera follows the reply for
                            // the last bookmark index at zoom 7, not the last reply to arrive.
                            if (i==mList.size-1) {
                                map.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(LatLng(location.getDouble("lat"), location.getDouble("lng")), 7f))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    },
                    Response.ErrorListener { error -> Log.d("Error.Response", error.toString()) }
            )
            GeminiApplication.instance!!.addToRequestQueue(request)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
