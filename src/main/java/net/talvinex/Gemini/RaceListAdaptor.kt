/*
 * Shows a list of subraces twice, as two sections that each start with a header row. Positions map
 * onto one backing list: 0 is the results header, 1 to size is the first section, size+1 is the
 * charts header, and the rest is the second section. getItem, getItemId and getView all depend on
 * this mapping.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import net.talvinex.database.EventSubrace

class RaceListAdaptor(private val activity: Activity, private val raceList: ArrayList<EventSubrace>) : BaseAdapter() {
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        // Two copies of the list plus two headers, so 3 races give 8 rows.
        return raceList.size * 2 + 2
    }

    val trueCount: Int get() {
        return raceList.size
    }

    override fun getItem(location: Int): Any? {
        if (location > 0 && location <= raceList.size) {
            return raceList[location - 1]
        }
        // In the second section with 3 races, position 5 maps to index 5-2-3=0. Header positions
        // fall through to null.
        return if (location > raceList.size + 1) {
            raceList[location - 2 - raceList.size]
        } else null
    }

    override fun getItemId(position: Int): Long {
        // Header rows have no subrace, so they report id 0.
        return if (position == 0 || position == raceList.size + 1)
            0
        else
            (getItem(position) as EventSubrace?)!!.ID.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (inflater == null) {
            inflater = activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        if (convertView == null) {
            convertView = inflater!!.inflate(R.layout.activity_single_row, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(R.id.display1)
        textView.gravity = Gravity.CENTER
        // Both branches set colour and background because a recycled row may come from the other
        // kind.
        if (position == 0 || position == raceList.size + 1) { // header row
            textView.setTextColor(Color.DKGRAY)
            if (position == 0)
                textView.setText(R.string.race_list_adaptor_results)
            else
                textView.setText(R.string.race_list_adaptor_charts)
            convertView.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.lightLightGray, null))
        } else {
            val subrace = getItem(position) as EventSubrace?
            textView.setTextColor(Color.BLACK)
            textView.setText(subrace!!.display_name)
            convertView.setBackgroundColor(Color.WHITE)
        }
        return convertView
    }

    fun refresh(newList: ArrayList<EventSubrace>) {
        // This clears the list passed to the constructor, so the caller's list changes too.
        raceList.clear()
        raceList.addAll(newList)
        notifyDataSetChanged()
    }
}
