/*
 * Decides whether a pull-down should refresh by asking a chosen descendant whether it can still
 * scroll up. That descendant is named by an id in a layout attribute, and it is looked up again on
 * each check until found.
 */
package net.talvinex.Gemini

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View
import android.widget.AbsListView

class GeminiSwipeRefreshLayout : SwipeRefreshLayout {

    private var mScrollableChild: View? = null
    private var mScrollableChildId: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GeminiSwipeRefreshLayoutAttrs)
        mScrollableChildId = a.getResourceId(0, 0)
        // Children are usually not added yet while the constructor runs, so this may find nothing;
        // ensureScrollableChild retries later.
        mScrollableChild = findViewById(mScrollableChildId)
        a.recycle()
    }

    override fun canChildScrollUp(): Boolean {
        // Below API 14 the scroll position is checked by hand
        ensureScrollableChild()
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (mScrollableChild is AbsListView) {
                val absListView = mScrollableChild as AbsListView
                return if (absListView.getChildCount() > 0) {
                    // The list counts as scrolled if the first visible row is past index 0 or row
                    // 0's top sits above the top padding; an empty list counts as not scrolled.
                    absListView.firstVisiblePosition > 0 || absListView.getChildAt(0).top < absListView.paddingTop
                } else {
                    false
                }
            } else {
                return mScrollableChild!!.scrollY > 0
            }
        } else {
            // Direction -1 asks about scrolling up. True means the child is not at its top, so the
            // pull scrolls the child instead of refreshing.
            return ViewCompat.canScrollVertically(mScrollableChild!!, -1)
        }
    }

    private fun ensureScrollableChild() {
        if (mScrollableChild == null) {
            mScrollableChild = findViewById(mScrollableChildId)
        }
    }
}
