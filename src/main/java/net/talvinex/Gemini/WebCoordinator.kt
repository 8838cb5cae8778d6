package net.talvinex.Gemini

import android.content.Context
import android.util.Log
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONArray
import org.json.JSONException

object WebCoordinator {

    private var tag = WebCoordinator::class.java.simpleName

    /**
     * Retrieves web content and passes the result as a JSONArray to the WebCoordinatorDelegate. This calls handleResponse(), followed by swipeRefreshLayout(). In the event of an error, showToast() is called when there is a message, followed by swipeRefreshLayout().
     * @param type API type
     * @param extra Extra string
     * @param delegate WebCoordinatorDelegate
     */
    fun handleRequest(type: WebApiType, extra: String, delegate: WebCoordinatorDelegate) {
        val url = type.url(extra)
        try {
            val request = JsonArrayRequest(url,
                    { response ->
                        Log.d(tag, response.toString())
                        // On success, handleResponse runs before swipeRefreshLayout.
                        delegate.handleResponse(response)
                        delegate.swipeRefreshLayout()
                    },
                    { error ->
                        Log.e(tag, "Server Error: " + error.message)
                        // A toast is shown only when the error has a message. swipeRefreshLayout
                        // is still called either way, so refreshing always stops.
                        if (error.message != null) {
                            error.message?.let { delegate.showToast(it) }
                        }
                        delegate.swipeRefreshLayout()
                    })

            // Access the RequestQueue through your singleton class.
            GeminiApplication.instance!!.addToRequestQueue(request)
        } catch (e: JSONException) {
            // Only exceptions thrown while building or queueing the request reach here. Failures
            // of the request itself go to the error listener above.
            Log.e(tag, "handleRequest", e)
            delegate.swipeRefreshLayout()
        }
    }

    /**
     * Callbacks for handleRequest. Exactly one of the two listener paths runs, and each ends with
     * swipeRefreshLayout.
     */
    interface WebCoordinatorDelegate {
        /**
         * Handle the JSONArray return from the web request.
         * @param jArray Web response as a JSONArray.
         */
        fun handleResponse(jArray: JSONArray)

        /**
         * Called after every response or error. Implement this function to always do something after onResponse or onErrorResponse.
         */
        fun swipeRefreshLayout()

        /**
         * Shows a toast with the given message.
         * @param errorMessage Message to show.
         * @param context Context to show the toast in.
         */
        fun showToast(errorMessage: String, context: Context? = null)

        /**
         * Shows an error message.
         * @param errorId Resource id.
         */
        fun showError(errorId: Int)
    }
}
