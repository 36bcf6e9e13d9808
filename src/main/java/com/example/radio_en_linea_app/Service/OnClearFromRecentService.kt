/*
 * Runs as a started, unbound service that stops itself when the app's task is swiped away from
 * recents; PlayerService starts it on Android 8.0 and above.
 */
package com.example.radio_en_linea_app.Service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class OnClearFromRecentService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("KatKiriKatKat", "onStartCommand OnClearFromRecentService")
        // Not sticky, so the system won't recreate it after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        stopSelf()
    }
}
