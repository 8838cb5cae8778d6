/*
 * Holds one table row as up to three text columns plus a type code taken from the companion
 * constants. The constructors set the row's starting cells. add() fills the remaining empty
 * columns from left to right. isAllFilled() reports whether the row is complete.
 */
package net.talvinex.Gemini

class TableRow constructor() {
    var data1 = ""
    var data2 = ""
    var data3 = ""
    var type = TableRow.TYPE_3COL_DATA

    constructor(newType: Int, newData1: String) : this() {
        type = newType
        // Rows of these three single-value types put their text in the middle column, so a red
        // header built with "X" gets data1 "" and data2 "X".
        if (newType == TYPE_3COL_DATA_CENTER || newType == TYPE_RED_HEADER || newType == TYPE_BLACK_DATA) {
            data2 = newData1
            data1 = ""
        } else {
            data1 = newData1
            data2 = ""
        }
        data3 = ""
    }

    constructor(newType: Int, newData1: String, newData2: String, newData3: String) : this() {
        type = newType
        data1 = newData1
        data2 = newData2
        data3 = newData3
    }

    /**
     * The value goes into the first empty column. Once all three columns hold text, further values
     * are dropped. Adding "" leaves that column still counted as empty.
     */
    fun add(newData1: String) {
        if (data1.isEmpty()) {
            data1 = newData1
        } else if (data2.isEmpty()) {
            data2 = newData1
        } else if (data3.isEmpty()) {
            data3 = newData1
        }
    }

    /**
     * Tablet rows need all three columns, other rows only the first two.
     */
    fun isAllFilled(bTablet: Boolean): Boolean {
        return if (bTablet) {
            !data1.isEmpty() && !data2.isEmpty() && !data3.isEmpty()
        } else !data1.isEmpty() &&
                !data2.isEmpty()
    }

    companion object {
        val TYPE_3COL_DATA = 0
        val TYPE_3COL_HEADER = 1
        val TYPE_RED_HEADER = 2
        val TYPE_3COL_DATA_CENTER = 3
        val TYPE_BLACK_DATA = 4
    }
}
