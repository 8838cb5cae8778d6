/*
 * Binds a list of quick results to RecyclerView rows, one numbered row per result showing the
 * overall value, name with bib, and three or five display columns. onCreateViewHolder inflates a
 * row for SearchViewHolder, and onBindViewHolder fills it from resultList. A row click opens
 * OneResultListActivity with the result and selected_event as extras. columnCount decides both
 * whether the fourth and fifth columns are filled and the tablet flag sent with the click. refresh
 * swaps the list contents in place and redraws every row.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import net.talvinex.database.Event
import net.talvinex.database.QuickResult

class SearchListAdapter(private val activity: Activity,
                        private val resultList: ArrayList<QuickResult>,
                        private val selected_event: Event)
        : RecyclerView.Adapter<SearchViewHolder>() {
    /**
     * Defaults to three columns. setColumnCount does not notify the adapter, so a new count shows
     * only as rows are bound again.
     */
    private var columnCount = 3

    fun setColumnCount(newCount: Int) {
        columnCount = newCount
    }

    /**
     * Hands out the adapter's own backing list, so changes made through it change what the adapter
     * shows.
     */
    val list: ArrayList<QuickResult> get() {
        return resultList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.gemini_search_row_layout, parent, false)
        return SearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        if (itemCount == 0) { return }
        val oneResult = resultList[position]
        holder.counter.text = (position+1).toString()
        holder.overall.text = oneResult.overall.toString()
        holder.name_bib.text = "${oneResult.firstName} ${oneResult.lastName} (#${oneResult.id})"
        // Odd positions get light grey and even ones white, so the first row (counter 1) is white
        // and the second (counter 2) is grey.
        holder.container.setBackgroundColor(
                if (position % 2 != 0)            ResourcesCompat.getColor(activity.resources, R.color.lightLightGray, null)
                else                              Color.WHITE )
        holder.display1.text = oneResult.display1
        holder.display2.text = oneResult.display2
        holder.display3.text = oneResult.display3
        // Wider layouts show two extra columns
        if ( columnCount > 3) {
            holder.enableDisplay4and5()
            holder.display4?.text = oneResult.display4
            holder.display5?.text = oneResult.display5
        }
        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, OneResultListActivity::class.java)
                intent.putExtra("gemini_selected_athlete", oneResult)
                intent.putExtra("gemini_selected_event", selected_event)
                intent.putExtra("gemini_from_favorites", false)
                // True only when the column count equals the large-screen count defined by
                // SearchableActivity.
                intent.putExtra("gemini_is_tablet",
                        columnCount == SearchableActivity.COLUMN_COUNT_LARGE_SCREEN)
                activity.startActivity(intent)
            }
        })
    }

    override fun getItemCount(): Int {
        return resultList.size
    }

    fun refresh(newList: ArrayList<QuickResult>) {
        resultList.clear()
        resultList.addAll(newList)
        notifyDataSetChanged()
    }
}
