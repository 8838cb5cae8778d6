// Stand-in for MPAndroidChart's chart components (com.github.mikephil.charting.components), which no
// registry here serves: plain holders of the settings that the chart reads when it draws.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IAxisValueFormatter

class Description {
    var text = ""
}

class Legend {
    var xEntrySpace = 0f
    var yOffset = 0f
    var formSize = 0f
    var textSize = 0f
}

open class AxisBase {
    var textSize = 10f
    var drawAxisLine = true
        private set
    var drawGridLines = true
        private set
    var labelCount = 0
    var valueFormatter: IAxisValueFormatter? = null

    fun setDrawAxisLine(enabled: Boolean) {
        drawAxisLine = enabled
    }

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var xOffset = 0f
}
