// Stand-in for MPAndroidChart's HorizontalBarChart (com.github.mikephil.charting.charts), which no
// registry here serves: it keeps its data and draws one horizontal bar per entry, labelled by the
// x-axis formatter and valued by the data set's formatter.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.utils.ViewPortHandler

class HorizontalBarChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var extraTopOffset = 0f
    var extraBottomOffset = 0f
    var description = Description()
    val legend = Legend()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    private val viewPortHandler = ViewPortHandler()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Only redraws at once. MPAndroidChart's animateY animates the bars in over the given
     * duration.
     */
    fun animateY(durationMillis: Int) {
        invalidate()
    }

    /** Text of each bar as drawn: its x-axis label and its formatted value. */
    fun barTexts(): List<Pair<String, String>> {
        val set = data?.dataSet ?: return emptyList()
        return set.entries.map { entry ->
            Pair(xAxis.valueFormatter?.getFormattedValue(entry.x, xAxis) ?: entry.x.toString(),
                set.valueFormatter?.getFormattedValue(entry.y, entry, 0, viewPortHandler) ?: entry.y.toString())
        }
    }

    /**
     * Draws only labels, bars and values. The legend, description, axis lines and grid lines are
     * ignored, whereas MPAndroidChart draws them.
     */
    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSet ?: return
        val texts = barTexts()
        val maxY = set.entries.maxOfOrNull { it.y }?.takeIf { it > 0f } ?: 1f
        val top = extraTopOffset
        val rowHeight = (height - top - extraBottomOffset) / texts.size.coerceAtLeast(1)
        val labelWidth = width / 4f
        viewPortHandler.contentRect.set(labelWidth, top, width.toFloat(), height - extraBottomOffset)
        paint.textSize = xAxis.textSize
        set.entries.forEachIndexed { i, entry ->
            val y = top + i * rowHeight
            paint.color = Color.DKGRAY
            canvas.drawText(texts[i].first, 0f, y + rowHeight / 2, paint)
            val barEnd = labelWidth + (width - labelWidth) * 0.85f * entry.y / maxY
            paint.color = Color.rgb(0xC6, 0x28, 0x28)
            canvas.drawRect(labelWidth, y + rowHeight * 0.15f, barEnd, y + rowHeight * 0.85f, paint)
            paint.color = Color.BLACK
            canvas.drawText(texts[i].second, barEnd + 4f, y + rowHeight / 2, paint)
        }
    }
}
