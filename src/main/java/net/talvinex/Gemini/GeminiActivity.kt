/*
 * Gives screens a shared base for user feedback and web-request callbacks. Messages go through
 * showSnackbar, which anchors to the view found by getLayoutId, so a subclass's layout must
 * contain that id. copyToClipboard and showError both end in a snackbar, while showToast uses a
 * plain toast. The callbacks that do nothing here leave the behaviour to subclasses that override
 * them.
 */
package net.talvinex.Gemini

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray

open class GeminiActivity : AppCompatActivity(), WebCoordinator.WebCoordinatorDelegate {

    fun showSnackbar(messageId: Int, good: Boolean) {
        val snackbar: Snackbar = Snackbar.make(findViewById<View>(getLayoutId()), messageId, Snackbar.LENGTH_SHORT)

        val view: View = snackbar.getView()
        val tv_message: TextView = view.findViewById<TextView>(R.id.snackbar_text)

        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it a second time.
        tv_message.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary))
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.gemini_normal_font_size))

        // When good is true the background is colorPrimaryDark, otherwise colorPrimary, and it is
        // drawn at GeminiApplication's 0.7 alpha.
        view.setBackgroundColor(ContextCompat.getColor(this, if (good) R.color.colorPrimaryDark else R.color.colorPrimary))
        view.alpha = GeminiApplication.ALPHA_07

        snackbar.show()
    }

    fun copyToClipboard(body: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Race Results", body)
        clipboard.primaryClip = clip

        showSnackbar(R.string.copied_to_clipboard, true)
    }

    override fun swipeRefreshLayout() {
    }

    override fun showToast(errorMessage: String, context: Context?) {
        // The context argument is ignored and the application context is used instead, so the
        // toast still shows when the caller passes null.
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show()
    }

    override fun handleResponse(jArray: JSONArray) {
    }

    override fun showError(errorId: Int) {
        showSnackbar(errorId, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home button acts like the back key and consumes the event; all other items
        // go to the superclass.
        return when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun getLayoutId(): Int {
        return R.id.coordinator
    }

}
