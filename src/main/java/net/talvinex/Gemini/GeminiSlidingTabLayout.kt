/*
 * Reuses SlidingTabLayout's default tab label but keeps its text in the given case rather than
 * upper case, and colours it white.
 */
package net.talvinex.Gemini

import android.content.Context
import android.graphics.Color
import android.widget.TextView

class GeminiSlidingTabLayout(context: Context) : SlidingTabLayout(context) {

    override fun createDefaultTabView(context: Context): TextView {
        val textView = super.createDefaultTabView(context)
        textView.isAllCaps = false
        textView.setTextColor(Color.WHITE)

        return textView;
    }
}
