package net.talvinex.Gemini

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class GeminiXAxisFormatter(private val mValues: Array<String>) : IAxisValueFormatter {

    /**
     * The value is truncated to an index, so x positions must run from 0 to mValues.size - 1.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase): String {
        // "value" represents the position of the label on the axis (x or y)
        return mValues[value.toInt()]
    }
}
