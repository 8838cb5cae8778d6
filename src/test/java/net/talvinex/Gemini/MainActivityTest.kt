/*
 * Checks MainActivity's navigation under Robolectric. Each drawer index opens its page into
 * main_content, and the header shows the app version with only the digits in CustomTypefaceSpan.
 * Back first closes the drawer and then leaves selection mode, without finishing the activity. A
 * recreated activity keeps the favourites page and its toolbar title.
 */
package net.talvinex.Gemini

import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainActivityTest : AppTestBase() {

    /**
     * selectResultsPage swaps the fragment in main_content, so the helper waits until the new one
     * has a view.
     */
    private fun open(activity: MainActivity, index: Int) {
        activity.selectResultsPage(index)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_content)?.view != null }
    }

    @Test
    fun drawerOpensEachPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(GeminiApplication.instance is TestGeminiApplication)
        // Page 0's list fills only after the server reply. '?: 0' treats a missing list or adapter
        // as empty.
        waitFor { activity.findViewById<ListView>(android.R.id.list)?.adapter?.count ?: 0 > 0 }
        assertEquals("Results", activity.title)

        open(activity, 1)
        assertNotNull(activity.findViewById(R.id.activity_favorites))
        open(activity, 2)
        // Page 2 is settings, and its first row is the background image choice.
        val setting = activity.findViewById<ListView>(android.R.id.list)
        assertEquals("Select background image", (setting.adapter.getView(0, null, setting).findViewById<TextView>(R.id.display1)).text)
        open(activity, 3)
        val about = activity.supportFragmentManager.findFragmentById(R.id.main_content)!!.view as RecyclerView
        // Page 3 is the About page, whose whole view is a RecyclerView holding three cards.
        assertEquals(3, about.adapter!!.itemCount)
    }

    @Test
    fun headerShowsVersionDigitsInTheBundledFont() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view)
        val version = nav.getHeaderView(0).findViewById<TextView>(R.id.version).text as Spanned
        assertEquals("Version 3.3.6", version.toString())
        val span = version.getSpans(0, version.length, CustomTypefaceSpan::class.java).single()
        // 'Version ' is 8 characters, so the span runs from 8 to 13 and covers exactly '3.3.6'.
        assertEquals(8, version.getSpanStart(span))
        assertEquals(13, version.getSpanEnd(span))
    }

    @Test
    fun backClosesDrawerThenLeavesSelectModeAndRecreationKeepsPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer opens without animation, but the close from back is animated. The looper
        // clock runs one second and computeScroll then completes the drag scroll.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        open(activity, 1)
        // false gives the locked state that selection mode uses.
        activity.setDrawerState(false)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        // In this state back unlocks the drawer instead of finishing.
        activity.onBackPressed()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
        assertFalse(activity.isFinishing)

        // Recreation rebuilds the activity from saved state, so the page must come back without a
        // new selectResultsPage.
        controller.recreate()
        val recreated = controller.get()
        waitFor { recreated.findViewById<RecyclerView>(R.id.activity_favorites) != null }
        assertTrue(recreated.supportFragmentManager.findFragmentById(R.id.main_content) is FavoritesPageFragment)
        assertEquals(recreated.getString(R.string.favorites), recreated.supportActionBar!!.title)
    }
}
