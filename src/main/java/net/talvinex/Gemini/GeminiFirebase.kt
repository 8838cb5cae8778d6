package net.talvinex.Gemini

import android.content.ContentValues
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

/**
 * Only the fact that a token arrived is logged, never its value.
 */
class GeminiFirebase : FirebaseInstanceIdService() {

    /**
     * Read on demand; it may be null before a token is generated.
     */
    val token: String?
        get() = FirebaseInstanceId.getInstance().token

    /**
     * Called when the InstanceID token is updated, including when it is first generated.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token!!
        Log.d(ContentValues.TAG, "Refreshed token received")
    }
}
