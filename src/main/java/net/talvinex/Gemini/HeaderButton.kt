/*
 * A button that holds a sort-direction flag, starting from an XML attribute. Callers can set the
 * flag while making the text bold or normal, or simply flip it. The button hides itself when its
 * text is empty.
 */
package net.talvinex.Gemini

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.Button

class HeaderButton : Button {
    var ascending: Boolean = false
        private set

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.HeaderButton, 0, 0)
        // Reads the first attribute of the HeaderButton styleable, defaulting to false; recycle
        // runs in finally even if reading throws.
        try { ascending = array.getBoolean(0, false) } finally { array.recycle() }
    }
    fun setAscending(newAscending: Boolean, setBold: Boolean?) {
        // ascending is stored before setBold is checked, so a null setBold still changes it.
        this.ascending = newAscending
        when (setBold){
            null -> throw NullPointerException()
            true -> this.setTypeface(this.typeface, Typeface.BOLD)
            else -> this.setTypeface(Typeface.create(this.typeface,Typeface.NORMAL), Typeface.NORMAL)
        }
    }
    fun toggleAscending(){
        this.ascending = !this.ascending
    }

    fun setTextAndVisibility(newText: String)
    {
        super.setText(newText)
        // INVISIBLE still reserves the button's space, so an empty header does not shift
        // neighbouring views.
        this.visibility = if (newText.isEmpty())  View.INVISIBLE else View.VISIBLE
        this.invalidate()
        this.requestLayout()
        return
    }
}
