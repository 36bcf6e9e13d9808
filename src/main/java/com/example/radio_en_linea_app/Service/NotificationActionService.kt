package com.example.radio_en_linea_app.Service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.radio_en_linea_app.Utilities.NOTIFICATION_ACTION_PLAY
import com.example.radio_en_linea_app.Utilities.NOTIFICATION_PLAY_EXTRA

/**
 * Receives the play/pause action of the player's notification and hands it on to PlayerService's
 * receiver.
 */
class NotificationActionService : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is dropped.
        if (intent.action == PlayerService.ACTION_PLAY) {
            // The action name is sent again as the extra's value, under NOTIFICATION_PLAY_EXTRA.
            context.sendBroadcast(
                Intent(NOTIFICATION_ACTION_PLAY).putExtra(NOTIFICATION_PLAY_EXTRA, NOTIFICATION_ACTION_PLAY)
            )
        }
    }
}
