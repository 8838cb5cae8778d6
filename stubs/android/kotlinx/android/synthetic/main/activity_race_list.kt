// Stand-in for the Kotlin Android Extensions accessors of activity_race_list.xml (kotlinx.android.synthetic):
// each view property is looked up by its id.
package kotlinx.android.synthetic.main.activity_race_list

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import net.talvinex.Gemini.R

val Activity.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
