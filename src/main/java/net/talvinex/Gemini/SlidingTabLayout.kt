/*
 * Builds one TextView tab per page of a ViewPager's adapter in a horizontally scrolling strip, and
 * keeps strip and pager in step both ways. A tap on a tab sets the pager's current item. A
 * page-change listener then fades every tab except the selected one. setDistributeEvenly only
 * takes effect if it is called before setViewPager, because tab widths are fixed when the tabs are
 * built. Subclasses restyle tabs by overriding createDefaultTabView.
 */
package net.talvinex.Gemini

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tab strip for a ViewPager, used by ChartActivity below API 23: one tab per page title, and a tap on
 * a tab shows its page. The selected tab is drawn opaque, the others faded.
 */
open class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalScrollView(context, attrs) {
    /**
     * The scroll view's only child. Tabs are added in adapter order, so a tab's child index equals
     * its page position, which selectTab relies on.
     */
    private val tabStrip = LinearLayout(context)
    private var distributeEvenly = false

    init {
        isHorizontalScrollBarEnabled = false
        // Stretches the strip to the scroll view's width, so weighted tabs share the full width
        // when they fit.
        isFillViewport = true
        addView(tabStrip, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    fun setViewPager(viewPager: ViewPager?) {
        tabStrip.removeAllViews()
        // With no pager or no adapter the strip stays empty and no listener is added.
        val adapter = viewPager?.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = createDefaultTabView(context)
            tab.text = adapter.getPageTitle(i)
            tab.setOnClickListener { viewPager.currentItem = i }
            if (distributeEvenly) {
                tab.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            }
            tabStrip.addView(tab)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        })
        // Fades the tabs to match the page already shown, since onPageSelected fires only on later
        // changes.
        selectTab(viewPager.currentItem)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until tabStrip.childCount) {
            // A position outside the tab range leaves every tab faded.
            tabStrip.getChildAt(i).alpha = if (i == position) 1f else 0.6f
        }
    }

    protected open fun createDefaultTabView(context: Context): TextView {
        val textView = TextView(context)
        // 16 dp in pixels, for example 32 px at density 2.
        val padding = (16 * resources.displayMetrics.density).toInt()
        textView.gravity = Gravity.CENTER
        textView.isAllCaps = true
        textView.setPadding(padding, padding, padding, padding)
        return textView
    }
}
