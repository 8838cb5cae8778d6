/*
 * Looks up the row's child views once, when the holder is created, so binding only sets their text
 * and colours.
 */
package net.talvinex.Gemini

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class FavoriteViewHolder(private val viewLayout: View) : RecyclerView.ViewHolder(viewLayout) {
    var container: LinearLayout = viewLayout.findViewById(R.id.container)
    var post_date: TextView = viewLayout.findViewById(R.id.post_date)
    var post_title: TextView = viewLayout.findViewById(R.id.post_title)
    var athlete: TextView = viewLayout.findViewById(R.id.athlete_name_bib)
    var race: TextView = viewLayout.findViewById(R.id.race)
    var overall: TextView = viewLayout.findViewById(R.id.overall)
    var profileColor: TextView = viewLayout.findViewById(R.id.profile_circle)

    /**
     * The array is rebuilt on each read; the adapter loops over it to attach the same click
     * handlers to the row and all its children.
     */
    val allElements: Array<View>
        get() = arrayOf(container, post_date, post_title, athlete, race, overall, profileColor)
}
