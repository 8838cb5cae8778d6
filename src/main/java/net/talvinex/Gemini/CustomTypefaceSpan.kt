package net.talvinex.Gemini

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class CustomTypefaceSpan(// Updates the span style without changing the text
        private val typeface: Typeface) : MetricAffectingSpan() {

    // Update the text's style to include the style.
    override fun updateDrawState(drawState: TextPaint) {
        apply(drawState)
    }

    // Update the text's style to include the style (for measurements)
    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        val oldStyle: Int
        val old = paint.typeface
        // A paint with no typeface counts as NORMAL (0).
        oldStyle = old?.style ?: 0

        // These are style bits the paint had that the new typeface lacks, and they are simulated.
        // Old BOLD_ITALIC (3) with new ITALIC (2) gives 3 and not 2 = 1, so fake bold.
        val fake = oldStyle and this.typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            // A negative skew slants the text right to imitate italic.
            paint.textSkewX = -0.25f
        }

        paint.typeface = this.typeface
    }
}
