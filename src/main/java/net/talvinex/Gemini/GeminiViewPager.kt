/*
 * A ViewPager whose swiping can be switched off. After setEnableSwipe(false) it neither intercepts
 * nor handles touches, so touches reach its children. Swiping starts enabled.
 */
package net.talvinex.Gemini

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class GeminiViewPager : ViewPager {
    private var enableSwipe = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Because && short-circuits, the superclass never sees the event while swiping is
        // disabled.
        return enableSwipe && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return enableSwipe && super.onTouchEvent(event)
    }

    fun setEnableSwipe(enableSwipe: Boolean) {
        this.enableSwipe = enableSwipe
    }
}
