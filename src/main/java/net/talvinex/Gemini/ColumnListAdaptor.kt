package net.talvinex.Gemini

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Keeps the selection as positions into the column list, in click order, capped at the limit.
 */
class ColumnListAdaptor(private val activity: Activity, newLimit: Int) : BaseAdapter() {
    private var inflater: LayoutInflater? = null
    private var limit:Int = 3
    private val columnlist: MutableList<String>
    private val selectedlist: MutableList<Int>


    init {
        this.columnlist = arrayListOf()
        this.selectedlist = arrayListOf()
        this.limit = newLimit
    }

    override fun getCount(): Int {
        return columnlist.size
    }

    override fun getItem(location: Int): Any {
        return columnlist[location]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun clear() {
        columnlist.clear()
        // Both are cleared together, since selected positions are only valid for the current
        // column list.
        selectedlist.clear()
    }

    //get selected, handle outofbounds
    fun getSelectedColumn(i: Int): String {

        // Past the last selection this returns "", which ends the caller's loop.
        if (i < selectedlist.size) {
            val selectedIndex = selectedlist[i]
            return columnlist[selectedIndex]
        }
        return ""
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (inflater == null)
            inflater = activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null)
            convertView = inflater!!.inflate(R.layout.gemini_column_row_layout, parent, false)


        // Display the name of the list
        val theColumnName = convertView!!.findViewById<TextView>(R.id.oneColumn)
        theColumnName.text = this.columnlist[position]

        // Display the counter of the item in the list
        val theCounter = convertView.findViewById<TextView>(R.id.counter)
        // Reset because recycled views may still show an old counter.
        theCounter.text = ""

        // The counter is the row's 1-based place in the selection. With selectedlist [4, 1], row 1
        // shows "2".
        var theCounterValue = 0
        for (s in selectedlist) {
            theCounterValue++
            if (s == position) {
                theCounter.text = theCounterValue.toString()
                break
            }
        }

        // let's toggle the background
        val colorInt = if (position % 2 == 0)
            ResourcesCompat.getColor(activity.resources, R.color.lightLightGray, null)
        else
            Color.WHITE


        convertView.setBackgroundColor(colorInt)

        //Return the view
        return convertView
    }



    fun addData(newColumn: ArrayList<String>) {
        columnlist.addAll(newColumn)
    }

    // we are passing in a string which we need to find.
    fun addSelected(newColumn: String) {
        // Empty names are ignored. Only the first case-insensitive match is used, and it is
        // dropped silently at the limit.
        if (newColumn.isNotEmpty()) {
            // let's find the string
            for (i in 0 until columnlist.size) {
                if (columnlist[i].equals(newColumn, true)) {
                    // wow it's found.
                    // we have gr8 success
                    // but we might exceed our limit size.
                    if (selectedlist.size < limit) {
                        selectedlist.add(i)
                    }
                    break
                }
            }
        }
    }

    fun setSelected(position: Int) {

        //let's remove it if it's already there
        var isFound = false
        // Removing shifts later picks down. With [2, 5, 7], deselecting 5 makes row 7 show "2".
        for (i in 0 until selectedlist.size) {
            val currentPosition = selectedlist[i]
            if ( currentPosition == position) {
                selectedlist.removeAt(i)
                isFound = true
                break
            }
        }

        // let's add it if there is room
        if (!isFound)
        {
            if (selectedlist.size < limit) {
                selectedlist.add(position)
            }
        }

        notifyDataSetChanged() // just refresh data
    }
}
