/*
 * Supplies one ChartFragment per tab title for a single table, passing the tab position as the
 * chart type and the title as the column filter.
 */
package net.talvinex.Gemini

import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class ChartFragmentPagerAdapter internal constructor(
        manager : FragmentManager,
        tabs : ArrayList<String>,
        newTableName : String)
    : FragmentStatePagerAdapter(manager) {
    private val tabTitles = tabs
    private val tableName = newTableName

    override fun getCount(): Int {
        return tabTitles.size
    }

    override fun getItem(position: Int): Fragment {
        return ChartFragment.newInstance(tableName, position, tabTitles[position])
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    /**
     * Returning null saves no fragment states, so pages are rebuilt through getItem.
     */
    override fun saveState(): Parcelable? {
        // no-op.  prevent state from being saved
        return null
    }
}
