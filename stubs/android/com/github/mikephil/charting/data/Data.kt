// Stand-in for MPAndroidChart's chart data (com.github.mikephil.charting.data): bars as (x, y)
// entries in one labelled data set.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.formatter.IValueFormatter

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var valueFormatter: IValueFormatter? = null
}

class BarData(val dataSet: BarDataSet)
