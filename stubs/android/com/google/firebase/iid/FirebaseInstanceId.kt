// Stand-in for Firebase instance-id (com.google.firebase.iid), a cloud service that can't be had
// here: the token is made once on this device, and the service reports it through onTokenRefresh.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}

abstract class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onTokenRefresh()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
