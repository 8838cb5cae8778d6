/*
 * Checks sorting and list rules without a server. It covers HeaderComparator's column ordering,
 * ColumnListAdaptor's capped column selection, TableRow filling, and OneResultListAdaptor's phone
 * and tablet rows and share text. It also covers row positions in the event, main and race list
 * adaptors, and GeminiApplication's date and ordinal formats. The Activity is only built, not
 * started, and serves as the adaptors' Context.
 */
package net.talvinex.Gemini

import android.app.Activity
import net.talvinex.database.Event
import net.talvinex.database.EventSubrace
import net.talvinex.database.QuickResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsRulesTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()

    /**
     * Sets overall and display1 so each comparator column has a value.
     */
    private fun result(overall: Int, display1: String) = QuickResult(overall).also { it.overall = overall; it.display1 = display1 }

    @Test
    fun headerComparatorOrders() {
        val list = arrayListOf(result(2, "9"), result(10, "10"), result(1, "Z"), result(3, "a"))
        val comparator = HeaderComparator()
        comparator.setSortIndex(R.id.overall)
        // The overall column compares numbers, so 10 sorts after 3.
        assertEquals(listOf(1, 2, 3, 10), list.sortedWith(comparator).map { it.overall })
        comparator.setAscending(false)
        assertEquals(listOf(10, 3, 2, 1), list.sortedWith(comparator).map { it.overall })

        comparator.setSortIndex(R.id.header1)
        comparator.setAscending(true)
        // The header column compares display1 as plain text by default: '10' before '9', and 'Z'
        // before 'a' because upper case sorts first.
        assertEquals(listOf("10", "9", "Z", "a"), list.sortedWith(comparator).map { it.display1 })
        val numbers = arrayListOf(result(1, "9"), result(2, "10"), result(3, "2"))
        // setIsNumber compares the same column numerically: 2, 9, 10.
        comparator.setIsNumber(true)
        assertEquals(listOf("2", "9", "10"), numbers.sortedWith(comparator).map { it.display1 })
        comparator.setAscending(false)
        assertEquals(listOf("10", "9", "2"), numbers.sortedWith(comparator).map { it.display1 })

        comparator.setSortIndex(R.id.counter)
        // An id with no sort rule makes every pair equal.
        assertEquals(0, comparator.compare(list[0], list[1]))
    }

    @Test
    fun columnListAdaptorSelection() {
        val adaptor = ColumnListAdaptor(activity, 2)
        adaptor.addData(arrayListOf("Age", "Chip", "Gun"))
        // Empty and unknown names are ignored, and matching ignores case, so 'chip' selects
        // 'Chip'. 'Gun' is refused because the cap of two is already reached.
        adaptor.addSelected("")
        adaptor.addSelected("chip")
        adaptor.addSelected("Missing")
        adaptor.addSelected("Age")
        adaptor.addSelected("Gun")
        assertEquals(listOf("Chip", "Age", ""), (0..2).map { adaptor.getSelectedColumn(it) })
        // setSelected takes a data position. With two columns chosen, position 2 ('Gun') is still
        // not added.
        adaptor.setSelected(2)
        assertEquals("", adaptor.getSelectedColumn(2))
        // Toggling position 1 removes Chip, after which Gun fits, giving [Age, Gun].
        adaptor.setSelected(1)
        adaptor.setSelected(2)
        assertEquals(listOf("Age", "Gun"), (0..1).map { adaptor.getSelectedColumn(it) })
        adaptor.clear()
        assertEquals(0, adaptor.count)
        // An index with no selection reads as an empty string.
        assertEquals("", adaptor.getSelectedColumn(0))
    }

    @Test
    fun tableRowFillsColumns() {
        // A red header puts its text in data2, and a three-column data row puts it in data1.
        assertEquals(listOf("", "Athlete"), TableRow(TableRow.TYPE_RED_HEADER, "Athlete").let { listOf(it.data1, it.data2) })
        assertEquals(listOf("Name", ""), TableRow(TableRow.TYPE_3COL_DATA, "Name").let { listOf(it.data1, it.data2) })
        val row = TableRow()
        row.add("a")
        // The empty string is skipped, so 'a', '', 'b' fill data1 and data2.
        row.add("")
        row.add("b")
        // false checks two columns and true checks all three.
        assertEquals(true, row.isAllFilled(false))
        assertEquals(false, row.isAllFilled(true))
        row.add("c")
        // 'd' has no column left and is dropped.
        row.add("d")
        assertEquals(listOf("a", "b", "c"), listOf(row.data1, row.data2, row.data3))
        assertEquals(true, row.isAllFilled(true))
    }

    private fun filled(tablet: Boolean): OneResultListAdaptor {
        val adaptor = OneResultListAdaptor(activity, tablet)
        adaptor.setAthleteName("Ann Lee")
        // Matching ignores case, so 'STATE' and 'country' count as athlete info.
        for ((section, value) in listOf("City" to "Boston", "STATE" to "MA", "country" to "United States", "Age" to "30",
                "Sex" to "F", "Bib" to "42", "Division" to "F30-39", "Overall" to "5", "Total Runners" to "120",
                "Division Place" to "2", "Sex Place" to "", "Chip" to "1:02:03", "Gun" to "1:02:09")) {
            assertTrue(adaptor.isAthleteInfo(section, value))
        }
        // A split column is not athlete info and goes to the race rows instead.
        assertFalse(adaptor.isAthleteInfo("5K Split", "0:30:00"))
        adaptor.setRaceInfo(arrayListOf(TableRow(TableRow.TYPE_3COL_HEADER, "5K Split", "Pace", ""),
                TableRow(TableRow.TYPE_3COL_DATA, "0:30:00", "0:10:00", "")), "Spring Run", "March 13, 2016", "Davis, CA", "10K")
        return adaptor
    }

    @Test
    fun oneResultRowsAndShareMessage() {
        val phone = filled(false)
        // The phone layout has 20 rows. The tablet layout below has 16 because it combines fields.
        assertEquals(20, phone.count)
        assertEquals("10K", phone.getItem(3)!!.data2)
        // City, state and country join into Hometown, with 'United States' shortened to 'US'.
        assertEquals(listOf("Hometown", "Boston, MA US"), phone.getItem(8)!!.let { listOf(it.data1, it.data2) })
        assertEquals("1:02:03", phone.getItem(12)!!.data2)
        // Overall reads 'place / total', places become ordinals, and an empty Sex Place shows
        // 'N/A'.
        assertEquals(listOf("5th / 120", "2nd", "N/A"), (14..16).map { phone.getItem(it)!!.data2 })
        // Phone text separates label and value with two spaces and writes each detail row as
        // 'col1:  col2'. Tablet text uses one space and pairs each header with the value below it.
        assertEquals("--- Event ---\n\nSpring Run\nMarch 13, 2016\nDavis, CA\n10K\n\n--- Athlete ---\n\n" +
                "Name:  Ann Lee\nAge:  30\nGender:  F\nHometown:  Boston, MA US\nBib Number:  42\nDivision:  F30-39\n" +
                "\n--- Official Time ---\n\n1:02:03\n\n--- Rankings ---\n\nOverall:  5th / 120\nDivision:  2nd\nGender:  N/A\n" +
                "\n--- Details ---\n\n5K Split:  Pace\n0:30:00:  0:10:00\n", phone.generateShareMessage(false))

        val tablet = filled(true)
        assertEquals(16, tablet.count)
        // Date and location share one row, joined by three spaces.
        assertEquals("March 13, 2016   Davis, CA", tablet.getItem(1)!!.data2)
        // Hometown, bib and division share one tablet row.
        assertEquals(listOf("Boston, MA US", "42", "F30-39"), tablet.getItem(7)!!.let { listOf(it.data1, it.data2, it.data3) })
        assertEquals("--- Event ---\n\nSpring Run\nMarch 13, 2016\nDavis, CA\n10K\n\n--- Athlete ---\n\n" +
                "Name: Ann Lee\nAge: 30\nGender: F\nHometown: Boston, MA US\nBib Number: 42\nDivision: F30-39\n" +
                "\n--- Official Time ---\n\n1:02:03\n\n--- Rankings ---\n\nOverall: 5th / 120\nDivision: 2nd\nGender: N/A\n" +
                "\n--- Details ---\n\n5K Split: 0:30:00\nPace: 0:10:00\n", tablet.generateShareMessage(true))
    }

    @Test
    fun listAdaptorPositions() {
        // The second event's date cannot be parsed.
        val events = arrayListOf(Event(1, "A", "2016-03-07 08:00:00", "CA", "Davis"), Event(2, "B", "bad", "CA", "Davis"))
        val main = MainListAdaptor(activity, ArrayList())
        // Two events and two years give 6 rows. Events sit at positions 1 and 2 and years at 5.
        // Position 3 gives 0, and an event row's year is empty.
        main.refresh(events, arrayListOf("2016", "2015"))
        assertEquals(6, main.count)
        assertEquals(events[1], main.getItem(2))
        assertEquals("2015", main.getItem(5))
        assertEquals(0, main.getItem(3))
        assertEquals("", main.getYear(2))
        // Event rows use the event ID as id, and year rows use the year as a number.
        assertEquals(1L, main.getItemId(1))
        assertEquals(2015L, main.getItemId(5))
        assertEquals("March 7, 2016", main.getPostDate(events[0].postDate))
        assertEquals("", main.getPostDate("bad"))
        // With no years the list is empty, even though events are given.
        main.refresh(events, ArrayList())
        assertEquals(0, main.count)

        val list = EventListAdaptor(activity, events, R.layout.gemini_one_month_layout)
        // This layout shows only the two-digit day, and a position past the data gets id 0.
        assertEquals("07", list.getPostDate(events[0].postDate))
        assertEquals(0L, list.getItemId(5))

        val races = RaceListAdaptor(activity, arrayListOf(EventSubrace(7, 1, "10K", "t1"), EventSubrace(8, 1, "Half", "t2")))
        // Two subraces give six rows: a header and both races in each section. Header rows such as
        // 3 return null and id 0, and race rows return their EventSubrace and its id.
        assertEquals(6, races.count)
        assertNull(races.getItem(3))
        assertEquals("t1", (races.getItem(4) as EventSubrace).table_name)
        assertEquals(8L, races.getItemId(5))
        assertEquals(0L, races.getItemId(3))
    }

    @Test
    fun applicationDateAndOrdinalFormats() {
        val app = GeminiApplication()
        assertEquals("March 13, 2016", app.getPostDate("2016-03-13 08:00:00"))
        assertEquals("Mar 13, 2016", app.getPostDate("2016-03-13 08:00:00", "MMM d, yyyy"))
        // A date that does not match the 'yyyy-MM-dd HH:mm:ss' input form gives an empty string.
        assertEquals("", app.getPostDate("13/03/2016"))
        // 11, 12, 13, 111 and 112 take 'th'. Other numbers take the suffix of their last digit.
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "111th", "112th"),
                listOf(1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 111, 112).map { app.ordinalNumberFormat(it) })
    }
}
