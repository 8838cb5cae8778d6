/*
 * Gives fragments the web-request callbacks, with defaults that do nothing. Only showToast acts,
 * and it shows nothing when the context passed is null.
 */
package net.talvinex.Gemini

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.Toast
import org.json.JSONArray

open class GeminiFragment : Fragment(), WebCoordinator.WebCoordinatorDelegate {
    override fun swipeRefreshLayout() {
    }

    override fun showToast(errorMessage: String, context: Context?) {
        if (null != context) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun handleResponse(jArray: JSONArray) {
    }

    override fun showError(errorId: Int) {
    }
}
