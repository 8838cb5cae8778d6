/*
 * Shows a settings page as a list with a single switchable entry for a custom background image.
 * Switch changes come back through the OnUserInteraction callbacks. Turning the entry on asks the
 * hosting MainActivity to check gallery permission, and any change stores the on or off state in
 * the application.
 */
package net.talvinex.Gemini

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import net.talvinex.database.GeminiSetting

class MorePageFragment : GeminiFragment(), SettingListAdaptor.OnUserInteraction {
    private var mPage: Int = 0
    internal var mAdapter: SettingListAdaptor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be present, as newInstance sets them; otherwise this throws.
        mPage = arguments!!.getInt(MORE_PAGE)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(
            R.layout.activity_month_list, container, false
        )
        val listView = rootView.findViewById<ListView>(android.R.id.list)
        val settings = ArrayList<GeminiSetting>()
        settings.add(
            GeminiSetting(
                requireActivity(),
                R.drawable.ic_photo,
                R.string.select_background_image,
                true,
                GeminiApplication.PREF_BACKGROUND_IMAGE
            )
        )

        mAdapter = SettingListAdaptor(requireActivity(), settings, this)
        listView.adapter = mAdapter
        return rootView
    }

    override fun changeBackgroundImage() {
        // Assumes the host is MainActivity, because any other host makes this cast throw.
        val activity = requireActivity() as MainActivity
        activity.checkGalleryPermission(true)
    }

    override fun onSwitchChanged(position: Int, option: Int, isChecked: Boolean) {
        // Only the background image entry is handled, and it is matched by its title string
        // resource, not by position.
        if (option == R.string.select_background_image) {
            if (isChecked) {
                changeBackgroundImage()
            }
            // The flag is stored for both on and off; when switched on, this happens after the
            // gallery step.
            GeminiApplication.instance!!.setUseOwnBackground(isChecked)
        }
    }

    companion object {
        val MORE_PAGE = "MORE_PAGE"

        fun newInstance(page: Int): MorePageFragment {
            val args = Bundle()
            args.putInt(MORE_PAGE, page)
            val fragment = MorePageFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
