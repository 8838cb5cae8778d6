/*
 * Adapts a list of events plus a list of year labels into one scrolling list: a "Latest Events"
 * header, the event rows, a blank separator, then one row per year. Event rows are drawn by the
 * base EventListAdaptor with their index shifted down by one, while the header, separator and year
 * rows reuse the year layout with title and location hidden. refresh swaps both lists in place and
 * tells the list view to redraw.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import net.talvinex.database.Event

class MainListAdaptor (activity: Activity, eventList: ArrayList<Event>) :
    EventListAdaptor(activity, eventList, R.layout.gemini_year_event_layout) {

    private val yearList = arrayListOf<String>()

    /**
     * Two extra rows hold the header and separator; e.g. 3 events and 2 years give 7 rows: 0
     * header, 1 to 3 events, 4 separator, 5 and 6 years. If either list is empty the list shows
     * nothing.
     */
    override fun getCount(): Int = if(eventList.size > 0 && yearList.size > 0) eventList.size + yearList.size + 2 else 0

    val eventCount: Int get() = eventList.size

    /**
     * Returns an empty string for an index outside yearList instead of throwing.
     */
    fun getYear(index: Int): String = if (index >= 0 && index < yearList.size) yearList[index] else ""

    fun getEvent(index: Int): Event = eventList[index]

    // position 0 is the header, then the events, a separator, and the years
    override fun getItem(location: Int): Any = when {
        // Header and separator positions return 0, since they have no backing item.
        location in 1..eventList.size -> eventList[location-1]
        location > eventList.size + 1 -> yearList[location - eventList.size - 2]
        else -> 0
    }

    override fun getItemId(position: Int): Long = when {
        position in 1..eventList.size -> {
            val item = getItem(position) as Event
            item.id.toLong()
        }
        // A year row's id is its label read as a number, and a label that is not a plain integer
        // gives id 0.
        position < count && position > eventList.size + 1 -> {
            val year = yearList[position - eventList.size - 2]
            try {
                val yearInt = Integer.parseInt(year)
                yearInt.toLong()
            } catch (e: NumberFormatException) {
                0L
            }
        }
        else -> 0L
    }

    override fun getViewTypeCount(): Int = 2

    /**
     * Rewrites a "yyyy-MM-dd HH:mm:ss" timestamp as full month name, day and year; unparseable
     * input gives an empty string.
     */
    override fun getPostDate(dateStr: String): String {
        val simpleDateFormat =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var date: String
        try {
            val parsedDate = simpleDateFormat.parse(dateStr)
            // This format has no locale given, so the month name follows the device's default
            // locale.
            val dateFormat = SimpleDateFormat("MMMM d, yyyy")
            date = dateFormat.format(parsedDate)
        } catch (e: ParseException) {
            date = ""
        }

        return date
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View{
        var currentView = view
        if(position > 0 && position <= eventList.size) {
            // position-1 is the event's index in eventList, undoing the header's one-row offset.
            return super.getView(position-1, view, parent)
        } else {
            if(layoutInflater == null) {
                layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }
            if(currentView == null) {
                currentView = layoutInflater!!.inflate(R.layout.gemini_year_event_layout, parent, false)
            }
            // The date field of the year layout carries the header, separator and year text,
            // centred in white with a dark shadow.
            val year: TextView = currentView!!.findViewById(R.id.post_date)
            year.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            year.setTextColor(Color.WHITE)
            year.setShadowLayer(5f, 0f, 0f, Color.parseColor("#000000"))
            val title: TextView = currentView.findViewById(R.id.post_title)
            val location: TextView = currentView.findViewById(R.id.post_city_state)
            title.visibility = View.GONE
            location.visibility = View.GONE
            when(position) {
                0 -> year.text = "Latest Events"
                in (1..(eventList.size + 1)) -> year.text = ""
                else -> if (position > eventList.size + 1) year.text = yearList[position - eventList.size - 2]
            }
            // A colour of 0 is fully transparent, so these rows show whatever lies behind the
            // list.
            currentView.setBackgroundColor(0)
        }
        return currentView
    }

    /**
     * Empties and refills the existing lists rather than replacing them, so the references shared
     * with the base adaptor stay valid.
     */
    fun refresh(newEventList: ArrayList<Event>, newYearList: ArrayList<String>) {
        eventList.clear()
        eventList.addAll(newEventList)
        yearList.clear()
        yearList.addAll(newYearList)
        notifyDataSetChanged()
    }
}
