// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a cloud push service that
// can't be had here: a message arrives as the service's start intent, with the sender under "from"
// and the notification text under "body".
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

class RemoteMessage(extras: Bundle) {
    val from: String? = extras.getString("from")
    val notification: Notification? = extras.getString("body")?.let { Notification(it) }

    class Notification(val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onMessageReceived(RemoteMessage(intent?.extras ?: Bundle()))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
