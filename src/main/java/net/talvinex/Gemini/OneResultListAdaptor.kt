/*
 * Builds one athlete's race result as a list of table rows, displays it, and turns the same rows
 * into plain text for sharing. Callers first pass athlete fields through isAthleteInfo and
 * setAthleteName, then call setRaceInfo. setRaceInfo puts event, athlete, time and ranking rows in
 * front of the supplied detail rows and refreshes the list. getView styles each row by its
 * TableRow type on one shared three-column layout: phones collapse it to a label/value pair and
 * tablets show three columns. generateShareMessage reads rows by fixed position, so its index
 * cases depend on the exact order setRaceInfo produces.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * newDeviceType chooses the tablet or phone layout for the lifetime of the adapter, and every
 * row-building and styling branch below reads it through isTablet.
 */
class OneResultListAdaptor(private val activity: Activity, newDeviceType: Boolean) : BaseAdapter() {
    /**
     * Rows in display order: the caller's detail rows end up after the rows that setRaceInfo
     * inserts in front of them.
     */
    private val mData = ArrayList<TableRow>()
    private var inflater: LayoutInflater? = null
    /**
     * setRaceInfo never resets these athlete fields, so each holds whatever was last set. The
     * hometown and ranking formatting treat the "N/A" and "" defaults differently.
     */
    private var athleteName = "N/A"
    private var gender = "N/A"
    private var city = ""
    private var state = ""
    private var age = ""                    // "age" element
    private var country = "N/A"             // "country" element
    private var bib = "N/A"                 // "bib" element
    private var division = "N/A"            // "division" element
    private var divisionPlace = ""          // "division place" element
    private var divisionTotal = ""          // "division total" element
    private var totalRunners = ""           // "total runners" element

    private var genderTotal = ""            // "Gender total" element
    private var genderPlace = ""            // "sex place" element

    private var overall = ""                // "Overall" element
    private var chip = ""                   // "chip" element
    private var gun = ""                    // "gun" element
    private var totalTime = ""              // "total time" element

    private var isTablet = newDeviceType

    fun setAthleteName(item: String) {
        athleteName = item
    }

    /** Clear data from and load new event data into arraylist  */
    fun setRaceInfo(newData: ArrayList<TableRow>, newEventName: String, newEventDate: String, newEventLocation: String, raceTitle: String) {

        // Clearing and re-adding first means the fixed rows inserted below land at index 0 onward.
        // This pushes the caller's rows to the end, after the Details header.
        mData.clear()
        mData.addAll(newData)

        var evDate = newEventDate
        var evLocation = newEventLocation
        // On tablet, date and location share row 1, separated by three spaces that
        // generateShareMessage later turns into a line break. Row 2 then carries the race title
        // instead of the location.
        if (isTablet) {
            evDate = if (!newEventDate.equals("", true)) {
                "${newEventDate}   ${newEventLocation}"
            } else {
                newEventLocation
            }
            evLocation = raceTitle
        }

        mData.add(0, TableRow(TableRow.TYPE_3COL_DATA_CENTER, "", newEventName, ""))
        mData.add(1, TableRow(TableRow.TYPE_3COL_DATA_CENTER, "", evDate, ""))
        mData.add(2, TableRow(TableRow.TYPE_3COL_DATA_CENTER, "", evLocation, ""))

        // Hometown is assembled from city, state and country. For example, city "Boston", state
        // "MA" and country "United States" give "Boston, MA United States", then "Boston, MA US".
        // Country is appended only when something precedes it, and an empty result becomes "N/A".
        var formatAddress = city
        if (!city.equals("", true) && !state.equals("", true) && !state.equals("N/A", true)) {
            formatAddress = formatAddress + ", " + state
        } else if (city.equals("", true) && !state.equals("N/A", true)) {
            formatAddress = state
        }
        if (!formatAddress.equals("", true) && !country.equals("", true) && !country.equals("N/A", true)) {
            formatAddress = formatAddress + " " + country
        }
        if (formatAddress.equals("", true)) {
            formatAddress = "N/A"
        }
        formatAddress = formatAddress.replace("United States", "US")


        // idx is the first index after the athlete block. On tablet it is 8, after rows 3–7. On
        // phone it is 11, because row 3 holds the race title and the athlete rows run from 4 to
        // 10.
        val idx: Int
        if (isTablet) {
            mData.add(3, TableRow(TableRow.TYPE_RED_HEADER, "Athlete"))
            mData.add(4, TableRow(TableRow.TYPE_3COL_HEADER, "Name", "Age", "Gender"))
            mData.add(5, TableRow(TableRow.TYPE_3COL_DATA, athleteName, age, gender))
            mData.add(6, TableRow(TableRow.TYPE_3COL_HEADER, "Hometown", "Bib Number", "Division"))
            mData.add(7, TableRow(TableRow.TYPE_3COL_DATA, formatAddress, bib, division))
            idx = 8
        } else {
            mData.add(3, TableRow(TableRow.TYPE_3COL_DATA_CENTER, "", raceTitle, ""))


            mData.add(4, TableRow(TableRow.TYPE_RED_HEADER, "Athlete"))
            mData.add(5, TableRow(TableRow.TYPE_3COL_DATA, "Name", athleteName, ""))
            mData.add(6, TableRow(TableRow.TYPE_3COL_DATA, "Age", age, ""))
            mData.add(7, TableRow(TableRow.TYPE_3COL_DATA, "Gender", gender, ""))
            mData.add(8, TableRow(TableRow.TYPE_3COL_DATA, "Hometown", formatAddress, ""))
            mData.add(9, TableRow(TableRow.TYPE_3COL_DATA, "Bib Number", bib, ""))
            mData.add(10, TableRow(TableRow.TYPE_3COL_DATA, "Division", division, ""))
            idx = 11
        }

        mData.add(idx, TableRow(TableRow.TYPE_RED_HEADER, "Official Time"))

        // show total time, if there is no time, then show chip time, if no chip, then gun
        var time = totalTime
        if (time == "") {
            time = chip
        }
        if (time == "") {
            time = gun
        }
        // The single time row uses TYPE_BLACK_DATA, which getView draws as a black band in the
        // large custom font.
        mData.add(idx+1, TableRow(TableRow.TYPE_BLACK_DATA, "", time, ""))
        if (isTablet) {
            mData.add(idx+2, TableRow(TableRow.TYPE_RED_HEADER, "Rankings"))
        } else {
            // Phone indices are written as literals. With idx 11, 13 equals idx+2, and rows 14–17
            // follow the same pattern. Changing the phone athlete block therefore means updating
            // these numbers and the share-message cases.
            mData.add(13, TableRow(TableRow.TYPE_RED_HEADER, "Rankings"))
        }

        // Tablet shows 3 columns, phone shows only 2 columns
        if (isTablet) {
            mData.add(idx+3, TableRow(TableRow.TYPE_3COL_HEADER, "Overall", "Division", "Gender"))
            // Each cell goes through formatRanking, so a cell where both place and total are
            // absent shows "N/A".
            mData.add(idx+4, TableRow(TableRow.TYPE_3COL_DATA, formatRanking(overall, totalRunners), formatRanking(divisionPlace, divisionTotal), formatRanking(genderPlace, genderTotal)))
        } else {
            mData.add(14, TableRow(TableRow.TYPE_3COL_DATA, "Overall", formatRanking(overall, totalRunners), ""))
            mData.add(15, TableRow(TableRow.TYPE_3COL_DATA, "Division", formatRanking(divisionPlace, divisionTotal), ""))
            mData.add(16, TableRow(TableRow.TYPE_3COL_DATA, "Gender", formatRanking(genderPlace, genderTotal), ""))
        }



        if (isTablet) {
            mData.add(idx+5, TableRow(TableRow.TYPE_RED_HEADER, "Details"))
        } else {
            mData.add(17, TableRow(TableRow.TYPE_RED_HEADER, "Details"))
        }

        notifyDataSetChanged()
    }

    /**
     * Treats "N/A" or empty as 0, then picks one of three results. Both zero gives "N/A". A place
     * without a total gives only the ordinal from GeminiApplication. Otherwise it returns the
     * ordinal, " / " and the total text: place "5" with total "120" yields the ordinal form of 5
     * followed by " / 120".
     */
    private fun formatRanking(place: String, totalCount: String): String {
        var strPlace = place
        var strTotalCount = totalCount
        if (strPlace.equals("N/A", true) || strPlace.equals( "", true)) {
            strPlace = "0"
        }
        if (strTotalCount.equals("N/A", true) || strTotalCount.equals("", true)) {
            strTotalCount = "0"
        }
        val iPlace = strPlace.toInt()
        val iTotalCount = strTotalCount.toInt()
        return if (iPlace == 0 && iTotalCount == 0) {
            "N/A"
        } else if (iPlace != 0 && iTotalCount == 0) {
            GeminiApplication.instance!!.ordinalNumberFormat(iPlace)
        } else {
            String.format("%s / %s", GeminiApplication.instance!!.ordinalNumberFormat(iPlace), strTotalCount)
        }

    }

    /**
     * Stores one athlete field named by section, matched without regard to case by upper-casing
     * it. Returns true when the section is recognised, so the caller can tell athlete data from
     * other rows. "TOTAL RUNNERS" and "TOTAL COMPETITORS" both fill the overall total. First and
     * last name are accepted but not stored; the shown name comes only from setAthleteName.
     */
    fun isAthleteInfo(section: String, data: String): Boolean {
        when(section.toUpperCase()) {
            "CITY" -> { city = data; return true }
            "STATE" -> { state = data; return true }
            "AGE" -> { age = data; return true}
            "COUNTRY" -> { country = data; return true}
            "BIB" -> { bib = data; return true}
            "GUN" -> { gun = data; return true}
            "CHIP" -> { chip = data; return true}
            "DIVISION" -> { division = data; return true}
            "DIVISION TOTAL" -> { divisionTotal = data; return true}
            "DIVISION PLACE" -> { divisionPlace = data; return true}
            "TOTAL TIME" -> { totalTime= data; return true}
            "TOTAL RUNNERS", "TOTAL COMPETITORS" -> {totalRunners = data; return true}
            "SEX" -> {gender = data; return true}
            "SEX PLACE" -> {genderPlace = data; return true}
            "GENDER TOTAL" -> {genderTotal = data; return true}
            "OVERALL" -> { overall = data; return true }
            "FIRST NAME" -> { return true }
            "LAST NAME" -> { return true }
        }
        // Unrecognised sections leave every field unchanged.
        return false
    }

    /**
     * ListView keeps a separate recycle pool per type, and getItemViewType must return values from
     * 0 to 4. All types inflate the same layout, so the count mainly keeps the pools apart.
     */
    override fun getViewTypeCount(): Int {
        return 5
    }
    override fun getItemViewType(position: Int): Int {
        return if  (mData.size > 0) {
            // Falls back to TYPE_3COL_DATA when the list is empty or the item is null.
            getItem(position)?.type ?: TableRow.TYPE_3COL_DATA
        } else {
            TableRow.TYPE_3COL_DATA
        }
    }
    override fun getCount(): Int {
        return mData.size
    }

    /**
     * Returns null only for an empty list. On a non-empty list, an out-of-range position still
     * throws from the ArrayList.
     */
    override fun getItem(position: Int): TableRow? {
        return if (mData.size > 0) {
             mData[position]
        } else {
            null
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    //View style depends on type
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var convView = convertView
        val holder: ViewHolder
        // The inflater is fetched once on first use and then reused for every row.
        if (inflater == null) {
            inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        val content = getItem(position)
        val type = getItemViewType(position)

        // Reached only when the list is empty; the recycled view, possibly null, is returned
        // unchanged.
        if (content == null) {
            return convView
        }

        // Every row type inflates the same three-column layout and caches its TextViews in a
        // ViewHolder tag. A recycled view therefore only needs its text and style reset.
        if (convView == null) {
            holder = ViewHolder()
            convView =  inflater!!.inflate(R.layout.activity_3col_row, parent, false)
            holder.textView1 = convView.findViewById<TextView>(R.id.display1)
            holder.textView2 = convView.findViewById<TextView>(R.id.display2)
            holder.textView3 = convView.findViewById<TextView>(R.id.display3)
            convView.tag = holder
        } else {
            holder = convView.tag as ViewHolder
        }
        // White is the default for data rows, and the header types override it below. Because
        // views are recycled, the background must be set on every call.
        convView!!.setBackgroundColor(Color.WHITE)

        // TYPE_BLACK_DATA goes through setHeader rather than setData, which gives it white text on
        // a black background.
        if (type == TableRow.TYPE_RED_HEADER || type == TableRow.TYPE_3COL_HEADER || type== TableRow.TYPE_BLACK_DATA) {
            setHeader(content, holder)
            if (type == TableRow.TYPE_RED_HEADER) {
                convView.setBackgroundColor(ResourcesCompat.getColor(activity.resources, R.color.colorPrimary, null))
            } else if (type == TableRow.TYPE_BLACK_DATA) {
                convView.setBackgroundColor(Color.BLACK)
            } else  {
                convView.setBackgroundColor(ResourcesCompat.getColor(activity.resources, R.color.lightLightGray, null))
            }
        } else {
            setData(content, holder)
        }
        return convView
    }

    class ViewHolder {
        var textView1: TextView? = null
        var textView2: TextView? = null
        var textView3: TextView? = null
    }

    /** convert data into presentation format for sharing   */
    fun generateShareMessage(bTablet: Boolean): String {

        // Builds the text by row index, so each case mirrors a position fixed by setRaceInfo.
        // bTablet chooses the branch, while some tablet cases also check isTablet.
        var shareBody = "--- Event ---\n\n"

        if (!bTablet) {
            // Phone rows 0–3 are event name, date, location and race title. Rows 4, 11, 13 and 17
            // are section headers wrapped in "---", and row 12 is the time. Other rows, including
            // the caller's detail rows after 17, print as "label:  value" when they have a label.
            for (i in 0..mData.size-1) {
                val row = getItem(i)
                when (i) {
                    0, 1, 2 -> { shareBody += "${row!!.data2}\n" }
                    3, 4 -> {
                        if (i==4) {
                            shareBody += "\n--- "
                        }
                        shareBody += row!!.data2
                        if (i==4) {
                            shareBody += " ---\n"
                        }
                        shareBody += "\n"
                    }
                    17 -> { shareBody += "\n--- ${row!!.data2} ---\n\n"}
                    11, 12, 13 -> {
                        if (i==12) {
                            shareBody += "${row!!.data2}\n"
                        } else {
                            shareBody += "\n--- ${row!!.data2} ---\n\n"
                        }
                    }
                    else -> {
                        if (!row!!.data1.equals("")) {
                            shareBody += "${row.data1}:  ${row.data2}\n"
                        }
                    }
                }
            }
        } else {
            // Tablet rows 0–2 are event lines and row 3 is the Athlete header. Rows 8, 10 and 13
            // are section headers and row 9 is the time. Every other index is a header row joined
            // with the row after it: 4 with 5, 6 with 7, 11 with 12, and so on for detail rows.
            var i = 0
            while (i < mData.size) {
                val row = getItem(i)
                when (i) {
                    0, 1, 2, 3 -> {
                        if (i == 3) {
                            shareBody += "\n--- "
                        }
                        if (i == 1) {
                            // date and location share one row on tablet
                            shareBody += row!!.data2.replace("   ", "\n")
                        } else {
                            shareBody += row!!.data2
                        }
                        if (i == 3) {
                            shareBody += " ---\n"
                        }
                        shareBody += "\n"
                    }
                    8, 13 -> {
                        if (isTablet) {
                            shareBody += "\n--- ${row!!.data2} ---\n\n"
                        }
                    }
                    9 -> {
                        if (isTablet) {
                            shareBody += "${row!!.data2}\n"
                        }
                    }
                    10 -> {
                        shareBody += "\n--- ${row!!.data2} ---\n\n"
                    }

                    else -> {
                        // combine a header row with the data row below it
                        i++
                        if (i < mData.size) {
                            // The inner increment plus the loop's own increment skip the consumed
                            // data row. A final header with no row after it adds nothing.
                            val row2 = getItem(i)
                            shareBody += generateMessageRows(row!!, row2)
                        }
                    }
                }
                i++
            }
        }

        return shareBody
    }

    /**
     * Fills all three cells and bolds the middle one. Centered rows hide both side cells. On
     * phone, the label turns dark gray and left-aligned, and the value is pushed to the end with
     * its padding removed. Visibility is set on every call because setHeader may have hidden the
     * first cell of a recycled view.
     */
    private fun setData(row: TableRow, viewHolder: ViewHolder) {
        val tv1 = viewHolder.textView1!!
        tv1.text = row.data1
        val tv2 = viewHolder.textView2!!
        tv2.text = row.data2
        val tv3 = viewHolder.textView3!!
        tv3.text = row.data3
        if (isTablet) {
            // Typeface.create on the current typeface keeps its family and changes only the style.
            tv1.setTypeface(Typeface.create(tv1.typeface, Typeface.BOLD), Typeface.BOLD)
            tv3.setTypeface(Typeface.create(tv3.typeface, Typeface.BOLD), Typeface.BOLD)
        }
        tv2.setTypeface(Typeface.create(tv2.typeface, Typeface.BOLD), Typeface.BOLD)
        if (row.type == TableRow.TYPE_3COL_DATA_CENTER)  {
            tv1.visibility = View.GONE
            tv3.visibility = View.GONE
        } else {
            tv1.visibility = View.VISIBLE
            tv3.visibility = if (isTablet) View.VISIBLE else View.GONE
            if (!isTablet) {
                tv1.setTextColor(Color.DKGRAY)
                tv1.gravity = Gravity.LEFT
                tv2.gravity = Gravity.END
                tv2.setPadding(0, 0, 0, 0)
            }
        }

    }

    /**
     * Red headers and the time row get white text, and column headers get dark gray. On phone the
     * third cell is hidden, and for red and black rows the first cell is hidden too, leaving the
     * title or time in the middle cell.
     */
    private fun setHeader(row: TableRow, viewHolder: ViewHolder) {
        val tv1 = viewHolder.textView1!!
        tv1.setTextColor(if (row.type == TableRow.TYPE_RED_HEADER || row.type == TableRow.TYPE_BLACK_DATA) Color.WHITE else Color.DKGRAY)
        val tv2 = viewHolder.textView2!!
        tv2.setTextColor(if (row.type == TableRow.TYPE_RED_HEADER || row.type == TableRow.TYPE_BLACK_DATA) Color.WHITE else Color.DKGRAY)
        tv1.text = row.data1
        tv2.text = row.data2
        tv1.setTypeface(Typeface.create(tv1.typeface, Typeface.NORMAL), Typeface.NORMAL)
        if (row.type == TableRow.TYPE_BLACK_DATA) {
            // Each "1" gets a leading space before the custom font is applied, so "1:05:21"
            // becomes " 1:05:2 1". The font file is loaded from assets each time this row is
            // bound.
            tv2.text = row.data2.replace("1", " 1")
            tv2.setTypeface(Typeface.createFromAsset(activity.assets, "fonts/TickingTimebombBB.ttf"), Typeface.NORMAL)
            tv2.textSize = 36f
        } else {
            tv2.setTypeface(Typeface.create(tv2.typeface, Typeface.NORMAL), Typeface.NORMAL)
        }
        val tv3 = viewHolder.textView3!!
        tv3.setTypeface(Typeface.create(tv3.typeface, Typeface.NORMAL), Typeface.NORMAL)
        if (isTablet) {
            tv3.setTextColor(if (row.type == TableRow.TYPE_RED_HEADER || row.type == TableRow.TYPE_BLACK_DATA) Color.WHITE else Color.DKGRAY)
            tv3.text = row.data3
        } else {
            tv3.visibility = View.GONE
            if (row.type == TableRow.TYPE_RED_HEADER || row.type == TableRow.TYPE_BLACK_DATA) {
                tv1.visibility = View.GONE
            }
        }
    }

    /** Generate label/data statement for row  */
    private fun generateMessageRows(row: TableRow, row2: TableRow?): String {
        // Pairs each column of the header row with the same column of the data row below it. It
        // writes "label: value" only when both cells are non-empty, so header "Age","Gender" over
        // data "34","F" gives "Age: 34\nGender: F\n". The data row is read only for columns whose
        // header cell is non-empty.
        var msgSetText = ""
        if (row.data1.isNotEmpty()) {
            if (row2!!.data1.isNotEmpty()) {
                msgSetText += "${row.data1}: "
                msgSetText += "${row2.data1}\n"
            }
        }
        if (row.data2.isNotEmpty()) {
            if (row2!!.data2.isNotEmpty()) {
                msgSetText += "${row.data2}: "
                msgSetText += "${row2.data2}\n"
            }
        }
        if (row.data3.isNotEmpty()) {
            if (row2!!.data3.isNotEmpty()) {
                msgSetText += "${row.data3}: "
                msgSetText += "${row2.data3}\n"
            }
        }
        return msgSetText
    }

}
