package net.talvinex.Gemini

import android.content.ContentValues
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GeminiService: FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Logs the sender and notification body. A data-only message has no notification payload,
        // and a missing part is logged as null.
        Log.d(ContentValues.TAG, "From: " + remoteMessage?.from)

        Log.d(ContentValues.TAG, "Notification Message Body: " + remoteMessage?.notification?.body)
    }
}
