/*
 * Supplies rows for a list of settings, each with a title taken from a string resource, an
 * optional on/off switch and an icon. getView builds a row or reuses one and binds it from the
 * settings list. Toggling a switch writes the new choice into the setting, redraws the list and
 * reports the change through OnUserInteraction. Tapping the title of the photo entry asks the host
 * to change the background image. The settings list is the same object that was passed in, so
 * choices written here are seen by whoever holds it.
 */
package net.talvinex.Gemini

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import net.talvinex.database.GeminiSetting

class SettingListAdaptor(mContext: Context, objects: ArrayList<GeminiSetting>,
                         private val mOnUserInteraction: OnUserInteraction): BaseAdapter() {

    protected var mContext: Context
    /**
     * The empty list made here is replaced by the constructor's list in init.
     */
    private var settings = ArrayList<GeminiSetting>()

    init {
        this.mContext = mContext
        settings = objects
    }

    override fun getItem(position: Int): GeminiSetting {
        return settings[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return settings.size
    }

    /**
     * Rows are bound without a holder, so each call looks the views up again, even on a reused
     * convertView.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val inflater = mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (view == null) {
            view = inflater.inflate(R.layout.activity_single_row_1icon, parent, false)
        }
        val display1 = view!!.findViewById<TextView>(R.id.display1)
        // mTitle is a string resource id, and the same id is passed as option to onSwitchChanged.
        display1.text = mContext.getString(settings[position].mTitle)
        // Switch-based settings that are turned off are shown greyed out
        display1.setTextColor(ResourcesCompat.getColor(mContext.resources,
                if (!settings[position].choice && settings[position].mUseSwitch) R.color.halfGray
                else                                                             R.color.colorPrimaryDark,
                null
        ))
        val choiceSwitch = view.findViewById<Switch>(R.id.choice)
        // A reused row still holds the listener of the row it showed before; it must not see
        // this row's state.
        choiceSwitch.setOnCheckedChangeListener(null)
        // This is set while no listener is attached, so binding a row never counts as a user
        // toggle.
        choiceSwitch.isChecked = settings[position].choice
        choiceSwitch.tag = settings[position].sharedPrefId
        // Settings without a switch hide it and leave no space for it.
        choiceSwitch.visibility = if (settings[position].mUseSwitch) View.VISIBLE else View.GONE
        choiceSwitch.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                // Returns early when boxedChoice already equals the new state, so setChoice and the
                // callback do not run.
                if (getItem(position).boxedChoice == isChecked) { return }
                // setChoice calls notifyDataSetChanged, so every row is bound again and the title
                // colour follows the new choice before the host hears of the change.
                setChoice(position, isChecked)
                mOnUserInteraction.onSwitchChanged(position, settings[position].mTitle, isChecked)
            }
        })
        val imageView = view.findViewById<ImageView>(R.id.imageId)
        imageView.setImageResource(settings[position].mImageId)
        imageView.alpha = GeminiApplication.ALPHA_07
        display1.setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Title clicks act only for the photo entry, and only when boxedChoice is true. The
                // !! throws if boxedChoice is null.
                if (getItem(position).mImageId == R.drawable.ic_photo &&
                        getItem(position).boxedChoice!!)
                    mOnUserInteraction.changeBackgroundImage()
            }
        })
        return view;
    }

    /**
     * id is a position into settings, not a stored id.
     */
    private fun setChoice(id: Int, isChecked: Boolean) {
        getItem(id).choice= isChecked
        notifyDataSetChanged()
    }

    /**
     * Implemented by the host, and both methods are called only from listeners that getView sets
     * on each row.
     */
    interface OnUserInteraction {
        fun onSwitchChanged(position: Int, option: Int, isChecked: Boolean)
        fun changeBackgroundImage()
    }
}
