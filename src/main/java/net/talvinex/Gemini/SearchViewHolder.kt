/*
 * Holds the views of one search row, looked up once when the holder is made, and gives the display
 * and overall fields centred dark grey text. The fourth and fifth display fields stay null until
 * enableDisplay4and5 looks them up, which SearchListAdapter calls only when it has more than three
 * columns.
 */
package net.talvinex.Gemini

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

class SearchViewHolder(private val viewLayout: View) : RecyclerView.ViewHolder(viewLayout) {
    var container: RelativeLayout = viewLayout.findViewById(R.id.container)
    var counter: TextView         = viewLayout.findViewById(R.id.counter)
    var overall: TextView         = viewLayout.findViewById(R.id.overall)
    var name_bib: TextView        = viewLayout.findViewById(R.id.athlete_name_bib)
    var display1: TextView        = viewLayout.findViewById(R.id.display1)
    var display2: TextView        = viewLayout.findViewById(R.id.display2)
    var display3: TextView        = viewLayout.findViewById(R.id.display3)
    /**
     * These are nullable because only enableDisplay4and5 assigns them, so writers must use safe
     * calls.
     */
    var display4: TextView?       = null
    var display5: TextView?       = null

    init {
        display1.gravity          = Gravity.CENTER
        display2.gravity          = Gravity.CENTER
        display3.gravity          = Gravity.CENTER
        display1.setTextColor(Color.DKGRAY)
        display2.setTextColor(Color.DKGRAY)
        display3.setTextColor(Color.DKGRAY)
        overall.setTextColor(Color.DKGRAY)
    }

    fun enableDisplay4and5() {
        // Each call looks the views up again and re-applies the styling, so calling it on every
        // bind repeats the same work without piling anything up.
        display4                  = viewLayout.findViewById(R.id.display4)
        display5                  = viewLayout.findViewById(R.id.display5)
        display4?.gravity         = Gravity.CENTER
        display5?.gravity         = Gravity.CENTER
        display4?.setTextColor(Color.DKGRAY)
        display5?.setTextColor(Color.DKGRAY)
    }
}
