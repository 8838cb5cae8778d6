/*
 * Feeds a list of Event rows to a list view, each row showing the title, the city and state, and
 * the day of month of postDate. The layout id chosen at construction decides how the date is
 * shown: gemini_one_month_layout gets striped rows and a calendar image picked by day, while any
 * other layout gets the day as text. refresh swaps the contents of the same list and redraws.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import net.talvinex.database.Event

open class EventListAdaptor(val activity: Activity, var eventList: ArrayList<Event>, internal var layoutID: Int) : BaseAdapter() {

    var layoutInflater: LayoutInflater? = null

    override fun getCount(): Int {
        return eventList.size
    }

    override fun getItem(location: Int): Any {
        return eventList[location]
    }

    override fun getItemId(position: Int): Long {

        // Uses the event's own id rather than the position, and 0 for a position out of range.
        return if (position >= 0 && position < count) {
            val event = getItem(position) as Event
            event.id.toLong()
        } else
            0
    }

    /**
     * Parses postDate as yyyy-MM-dd HH:mm:ss and returns the day as two digits, so day 7 gives 07;
     * if parsing fails, the current day is used. Open so subclasses can change the format.
     */
    open fun getPostDate(dateStr: String): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        //show the  day in the box
        val calendar = Calendar.getInstance()
        try {
            val d = formatter.parse(dateStr)
            calendar.time = d
        } catch (e: ParseException) {
            // keep the current date when the string can't be parsed
        }
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return String.format("%02d", day)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (layoutInflater == null)
            layoutInflater = activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null)
            convertView = layoutInflater!!.inflate(layoutID, parent, false)

        // get the UI elements
        val thePostTitle = convertView!!.findViewById<TextView>(R.id.post_title)
        val thePostCityState = convertView.findViewById<TextView>(R.id.post_city_state)

        //check bounds
        if (position < 0 || position >= count) {
            // Out-of-range positions return the row without filling it.
            return convertView
        }

        if (R.layout.gemini_one_month_layout == layoutID) {
            // let's toggle the background
            val colorInt = if (position % 2 != 0)
                // Odd rows are gray and even rows white.
                ResourcesCompat.getColor(activity.resources, R.color.lightLightGray, null)
            else
                Color.WHITE


            convertView.setBackgroundColor(colorInt)

            //show the image
            val thePostDay = convertView.findViewById<ImageView>(R.id.post_date_calendar)

            thePostDay.visibility = View.VISIBLE
            // The day selects a drawable named cal plus the two digits, for example cal07, looked
            // up by name in the app's package.
            val imageNameDate = "drawable/cal" + getPostDate(eventList[position].postDate)
            val dayImageId = activity.resources.getIdentifier(imageNameDate, null, activity.packageName)
            thePostDay.setImageDrawable(ResourcesCompat.getDrawable(activity.resources, dayImageId, null))

            thePostCityState.setTextColor(Color.DKGRAY)
        } else {
            // show the text date
            val thePostDate = convertView.findViewById<TextView>(R.id.post_date)
            // Other layouts show the same two-digit day as text.
            thePostDate.text = getPostDate(eventList[position].postDate)
            thePostDate.visibility = View.VISIBLE
        }

        thePostTitle.text = eventList[position].postTitle
        // Shown as the city, a comma and the state.
        thePostCityState.text = eventList[position].city + ", " + eventList[position].state

        thePostTitle.visibility = View.VISIBLE
        thePostCityState.visibility = View.VISIBLE


        return convertView
    }


    // Replaces the list contents and refreshes the view.
    fun refresh(newList: ArrayList<Event>) {
        // Empties and refills the list passed to the constructor rather than replacing it, so
        // other holders of that list see the change.
        eventList.clear()
        eventList.addAll(newList)
        notifyDataSetChanged()
    }
}
