/*
 * Formats chart values as whole numbers by rounding each float to the nearest integer and printing
 * it without decimals.
 */
package net.talvinex.Gemini

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

// For Y axis try to just display an Integers
class GeminiYAxisFormatter : IValueFormatter {
    override fun getFormattedValue(
        value: Float,
        entry: Entry,
        dataSetIndex: Int,
        viewPortHandler: ViewPortHandler
    ): String {
        // Math.round rounds halves upward: 2.5 becomes "3", -2.5 becomes "-2".
        return String.format("%d", Math.round(value))
    }
}
