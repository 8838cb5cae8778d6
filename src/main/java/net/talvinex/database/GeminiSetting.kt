package net.talvinex.database

import android.content.Context
import android.databinding.BaseObservable
import android.databinding.Bindable

import net.talvinex.Gemini.GeminiApplication

data class GeminiSetting  (
    private val mContext: Context,
    var      mImageId: Int, // Image resource id
    var      mTitle: Int, // Resource string id
    var      mUseSwitch: Boolean, // Indicates if view has a switch widget or not
    var      sharedPrefId: String // Shared Preferences key, if any
) : BaseObservable() {
    /**
     * The value is stored only when it changes, and commit() writes it synchronously under the key
     * sharedPrefId.
     */
    var choice: Boolean = false
        set(newchoice) {
            if (field != newchoice) {
                field = newchoice
                // Save on Shared Preferences
                val sharedPreferences = mContext.getSharedPreferences(
                    GeminiApplication::class.java.simpleName, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean(sharedPrefId, field)
                editor.commit()
            }
        }
    init {
        // This assignment writes nothing, since the field already starts false. When a stored
        // value of true is loaded below, the setter saves that same value again.
        choice = false
        // Read the value saved on Shared Preferences
        if (mUseSwitch && !sharedPrefId.isEmpty()) {
            val sharedPreferences = mContext.getSharedPreferences(
                      GeminiApplication::class.java.simpleName, Context.MODE_PRIVATE)
             choice = sharedPreferences.getBoolean(sharedPrefId, false) }
    }

    // Boxed getter exposed to data binding
    @get:Bindable
    val boxedChoice: Boolean?
        get() {
        return choice
    }
}
