/*
 * Orders QuickResult rows for a sortable table. The caller chooses a column by its view id, says
 * whether it holds numbers and which direction to use, then hands the comparator to a sort. The
 * overall column always compares as integers. The five display columns compare either as parsed
 * integers or with their own compareTo. Descending order swaps the two arguments rather than
 * negating a result.
 */
package net.talvinex.Gemini

import java.util.Comparator

import net.talvinex.database.QuickResult

class HeaderComparator : Comparator<QuickResult> {
    /**
     * View id of the column to sort by; the initial 0 matches none of the ids, so every pair
     * compares equal and a stable sort leaves rows where they were.
     */
    private var sortIndex: Int = 0
    /**
     * Null is accepted here but makes compare throw NullPointerException as soon as a branch
     * reaches the direction check.
     */
    private var ascending : Boolean? = true
    /**
     * Only the five header columns read this; the overall column ignores it, so a null here fails
     * only for header sorts.
     */
    private var isNumber : Boolean? = false

    /**
     * Set all three fields before sorting; changing them while a sort runs gives inconsistent
     * answers, which the sort may reject by throwing.
     */
    fun setSortIndex(newIndex: Int) {
        sortIndex = newIndex
    }

    fun setIsNumber(newIsNumber: Boolean?) {
        isNumber = newIsNumber
    }

    fun setAscending(newAscending: Boolean?) {
        ascending = newAscending
    }

    override fun compare(result1: QuickResult, result2: QuickResult): Int {
        // Any id other than the six listed falls to the final branch, which ranks every pair as
        // equal.
        return when (sortIndex) {
            R.id.overall ->  {
                return when (ascending){
                    null -> throw NullPointerException()
                    // Integer.compare returns -1, 0 or 1 without subtracting, so values far apart
                    // cannot overflow.
                    true -> Integer.compare(result1.overall, result2.overall)
                    else -> Integer.compare(result2.overall, result1.overall)
                }
            }
            R.id.header1 -> {
                when (isNumber){
                    null -> throw NullPointerException()
                    true -> when (ascending){
                        null -> throw NullPointerException()
                        // toInt throws NumberFormatException for text that is not a whole number,
                        // so number mode needs this column to parse in every row.
                        true -> Integer.compare(result1.display1.toInt(), result2.display1.toInt())
                        else -> Integer.compare(result2.display1.toInt(), result1.display1.toInt())
                    }
                    else -> when (ascending){
                        null -> throw NullPointerException()
                        // Text order compares character codes: "10" sorts before "9" because '1'
                        // comes before '9', while number mode puts 9 first.
                        true -> result1.display1.compareTo(result2.display1)
                        else -> result2.display1.compareTo(result1.display1)
                    }
                }
            }
            // Same pattern as header1, reading display2; the remaining headers repeat it for
            // display3 to display5.
            R.id.header2 -> {
                when (isNumber){
                    null -> throw NullPointerException()
                    true -> when (ascending){
                        null -> throw NullPointerException()
                        true -> Integer.compare(result1.display2.toInt(), result2.display2.toInt())
                        else -> Integer.compare(result2.display2.toInt(), result1.display2.toInt())
                    }
                    else -> when (ascending){
                        null -> throw NullPointerException()
                        true -> result1.display2.compareTo(result2.display2)
                        else -> result2.display2.compareTo(result1.display2)
                    }
                }
            }
            R.id.header3 -> {
                when (isNumber){
                    null -> throw NullPointerException()
                    true -> when (ascending){
                        null -> throw NullPointerException()
                        true -> Integer.compare(result1.display3.toInt(), result2.display3.toInt())
                        else -> Integer.compare(result2.display3.toInt(), result1.display3.toInt())
                    }
                    else -> when (ascending){
                        null -> throw NullPointerException()
                        true -> result1.display3.compareTo(result2.display3)
                        else -> result2.display3.compareTo(result1.display3)
                    }
                }
            }
            R.id.header4 -> {
                when (isNumber){
                    null -> throw NullPointerException()
                    true -> when (ascending){
                        null -> throw NullPointerException()
                        true -> Integer.compare(result1.display4.toInt(), result2.display4.toInt())
                        else -> Integer.compare(result2.display4.toInt(), result1.display4.toInt())
                    }
                    else -> when (ascending){
                        null -> throw NullPointerException()
                        true -> result1.display4.compareTo(result2.display4)
                        else -> result2.display4.compareTo(result1.display4)
                    }
                }
            }
            R.id.header5 -> {
                when (isNumber){
                    null -> throw NullPointerException()
                    true -> when (ascending){
                        null -> throw NullPointerException()
                        true -> Integer.compare(result1.display5.toInt(), result2.display5.toInt())
                        else -> Integer.compare(result2.display5.toInt(), result1.display5.toInt())
                    }
                    else -> when (ascending){
                        null -> throw NullPointerException()
                        true -> result1.display5.compareTo(result2.display5)
                        else -> result2.display5.compareTo(result1.display5)
                    }
                }
            }
            else -> 0
        }
    }
}
