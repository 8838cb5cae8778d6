/*
 * Exercises favourites end to end under Robolectric. Rows are written straight through
 * GeminiDatabaseHelper and shown by FavoritesPageFragment inside MainActivity. A long click enters
 * selection mode, which recolours the toolbar and locks the drawer. Further taps toggle rows, and
 * a confirmed delete removes the chosen ones. Other tests check that the map menu hands every
 * bookmark to MapActivity, which geocodes each city, that an old-schema database is upgraded on
 * first open, and the helper's ordering and delete results.
 */
package net.talvinex.Gemini

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import net.talvinex.database.Bookmark
import net.talvinex.database.BookmarkWrapper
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class FavoritesTest : AppTestBase() {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Uses the application context, so rows saved here are the ones the activity's page reads.
     */
    private val helper = GeminiDatabaseHelper(context)

    /**
     * Each favourite gets its own event, table 't<id>', result id eventId*10 and overall place 2.
     * Returns add1Favorite's Boolean.
     */
    private fun save(eventId: Int, city: String, race: String, first: String) = helper.add1Favorite(
        Event(eventId, "Race $eventId", "2016-03-13 08:00:00", "CA", city),
        QuickResult(eventId * 10).apply { firstName = first; lastName = "Lee"; raceTitle = race; tableName = "t$eventId"; overall = 2 })

    private fun openFavorites(): Pair<MainActivity, FavoritesPageFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 1 is the favourites page.
        activity.selectResultsPage(1)
        // Waits until main_content holds the favourites page and its view exists.
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.main_content) as? FavoritesPageFragment)?.view != null }
        return Pair(activity, activity.supportFragmentManager.findFragmentById(R.id.main_content) as FavoritesPageFragment)
    }

    private fun holder(activity: MainActivity, position: Int): FavoriteViewHolder {
        val list = activity.findViewById<RecyclerView>(R.id.activity_favorites)
        val adapter = list.adapter as FavoriteListAdaptor
        // Creating and binding a holder by hand gives a bound row for any position, whatever the
        // RecyclerView has laid out. Clicks on it reach the adapter's listeners.
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
    }

    private fun toolbarColor(activity: MainActivity) = (activity.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color

    @Test
    fun favoritesListSelectDeleteAndOpen() {
        val (empty, _) = openFavorites()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.list_empty_view).visibility)
        save(101, "Sacramento", "10K", "Ann")
        save(102, "Folsom", "Half Marathon", "Bea")
        save(103, "Davis", "5K", "Cal")
        // A second call builds a fresh activity, which reads the three rows saved since the first.
        val (activity, fragment) = openFavorites()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list_empty_view).visibility)
        val first = holder(activity, 0)
        // Newest save comes first, so position 0 is Race 103. The date is shown as 'MMM d, yyyy',
        // place 2 reads '2nd Overall', and the colour badge repeats the race name.
        assertEquals(listOf("Mar 13, 2016", "Race 103", "Cal Lee", "5K", "2nd Overall", "5K"),
            listOf(first.post_date, first.post_title, first.athlete, first.race, first.overall, first.profileColor).map { it.text.toString() })

        // Outside selection mode a click opens the detail screen, passing the Bookmark and a
        // from-favorites flag.
        first.container.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(OneResultListActivity::class.java.name, details.component!!.className)
        assertTrue(details.getBooleanExtra("gemini_from_favorites", false))
        assertEquals("Cal", (details.getSerializableExtra("gemini_selected_athlete") as Bookmark).firstName)

        // A long click starts selection mode and selects that row.
        assertTrue(first.athlete.performLongClick())
        assertEquals(activity.resources.getColor(R.color.colorPrimaryDark, null), toolbarColor(activity))
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START))
        // Clicks now toggle rows: position 2 is added and position 0, selected by the long click,
        // is removed, leaving only {2}.
        holder(activity, 2).race.performClick()
        holder(activity, 0).post_title.performClick()
        assertEquals(setOf(2), (activity.findViewById<RecyclerView>(R.id.activity_favorites).adapter as FavoriteListAdaptor).selections)

        // Delete asks for confirmation first. The positive button removes position 2, which is
        // Ann's row, the oldest.
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.delete_favorites))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { helper.getFavorites().size == 2 }
        // Cal and Bea remain, newest first, and leaving selection mode restores colorPrimary.
        assertEquals(listOf("Cal", "Bea"), helper.getFavorites().map { it.firstName })
        assertEquals(activity.resources.getColor(R.color.colorPrimary, null), toolbarColor(activity))

        // Enters selection mode again to check that back clears the selection and unlocks the
        // drawer.
        holder(activity, 1).overall.performLongClick()
        activity.onBackPressed()
        assertTrue((activity.findViewById<RecyclerView>(R.id.activity_favorites).adapter as FavoriteListAdaptor).selections.isEmpty())
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START))
    }

    @Test
    fun mapMarksEachKnownPlaceAndCentresOnTheLast() {
        save(101, "Sacramento", "10K", "Ann")
        save(102, "Nowhere", "10K", "Bea")
        save(103, "Davis", "5K", "Cal")
        val (activity, fragment) = openFavorites()
        // The map item starts MapActivity with all three bookmarks wrapped in one serializable
        // BookmarkWrapper.
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.map_favorites))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(3, (intent.getSerializableExtra("bookmarkList") as BookmarkWrapper).bookmarkList.size)

        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) { googleMap = map }
        })
        // Waits for one geocode request per bookmark. 'Nowhere' yields no marker, so three
        // requests give two positions.
        waitFor { googleMap?.cameraPosition != null && server.requests.count { it.contains("geocode") } == 3 }
        assertEquals(setOf(LatLng(38.5816, -121.4944), LatLng(38.5449, -121.7405)), googleMap!!.markers.map { it.position }.toSet())
        // Bookmarks are listed newest first, so the last known place in the list is the city saved
        // first. The camera is centred on that marker.
        assertEquals(LatLng(38.5816, -121.4944), googleMap!!.cameraPosition!!.target)
        assertEquals("Race Map", map.title)
    }

    @Test
    fun oldDatabaseGetsMissingColumnsAndColours() {
        // Builds the database file by hand before the helper opens it. Its Bookmarks table has no
        // Follow_ID or Profile_Color column.
        val file = context.getDatabasePath(GeminiDatabaseHelper.DATABASE_NAME)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE [Events] ([ID] INTEGER PRIMARY KEY, [post_date] TEXT, [post_title] TEXT, [city] TEXT, [state] TEXT)")
            db.execSQL("CREATE TABLE [Bookmarks] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT, [post_id] INTEGER DEFAULT 0, [race] TEXT DEFAULT '', [Table_Name] TEXT DEFAULT '', [Bib_Number] INTEGER DEFAULT 0, [Overall] INTEGER DEFAULT 0, [First_Name] TEXT DEFAULT '', [Last_Name] TEXT DEFAULT '')")
            db.execSQL("INSERT INTO Events VALUES (5, '2016-03-13 08:00:00', 'Old Race', 'Davis', 'CA')")
            // 'Orphan' points to event 6, which has no Events row, so only Ann is listed.
            db.execSQL("INSERT INTO Bookmarks (post_id, race, First_Name) VALUES (5, 'A l', 'Ann'), (6, '10K', 'Orphan')")
            // The helper's first open upgrades a database at this version.
            db.version = 8
        }
        val favorite = helper.getFavorites().single()
        assertEquals("Ann", favorite.firstName)
        // The upgrade derives Profile_Color from the race 'A l' and writes it back, as the raw
        // read below confirms.
        assertEquals("#795548", favorite.profileColor)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT Follow_ID, Profile_Color FROM Bookmarks WHERE First_Name = 'Ann'", null).use {
                assertTrue(it.moveToFirst())
                // The added Follow_ID column holds 0 for existing rows.
                assertEquals(0, it.getInt(0))
                assertEquals("#795548", it.getString(1))
            }
        }
    }

    @Test
    fun databaseListsNewestFirstAndDeletesById() {
        // Two favourites under the same event are both accepted.
        assertTrue(save(1, "Davis", "10K", "Ann"))
        assertTrue(save(1, "Davis", "Half", "Bea"))
        val favorites = helper.getFavorites()
        // Newest first: Bea was saved after Ann.
        assertEquals(listOf("Bea", "Ann"), favorites.map { it.firstName })
        assertEquals("Race 1", favorites[1].postTitle)
        // The stored colour is the one GeminiApplication.getBackgroundColor gives for the race
        // name.
        assertEquals(GeminiApplication().getBackgroundColor(context, "10K"), favorites[1].profileColor)
        assertEquals("#4CAF50", favorites[1].profileColor)
        assertTrue(helper.delete1Favorite(favorites[1].rowId.toString()))
        // Deleting an id with no matching row still returns true.
        assertTrue(helper.delete1Favorite("999"))
        assertEquals(listOf("Bea"), helper.getFavorites().map { it.firstName })
        assertFalse(helper.getFavorites().isEmpty())
        // A race name of '--' is still accepted.
        assertTrue(save(2, "Davis", "--", "Cal"))
    }
}
