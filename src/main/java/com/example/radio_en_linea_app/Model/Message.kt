package com.example.radio_en_linea_app.Model

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A chat message. Gson fills id, username, message and timestamp from the chat server's JSON;
 * type tells own messages from the others'.
 */
class Message(var username: String = "", var message: String = "", var timestamp: String = "") {
    var id: String = ""
    var type: Int = BROADCAST_TYPE

    /**
     * Turns a timestamp such as "2024-05-01 18:30:05.123" (java.sql.Timestamp's form) into the
     * time shown, "18:30".
     */
    fun formatTimestamp() {
        // DateFormat.parse(String) may stop before the end of the text, so the ".123" fraction is
        // left unread. Text not in this form throws ParseException. Call this once per message,
        // because "18:30" would no longer parse.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timestamp)
        // Locale.US keeps the digits ASCII whatever the device's locale is.
        timestamp = SimpleDateFormat("HH:mm", Locale.US).format(date!!)
    }

    companion object {
        const val MINE_TYPE = 1
        const val BROADCAST_TYPE = 2

        fun createMesageList(size: Int): MutableList<Message> {
            // Every message starts empty, with type BROADCAST_TYPE.
            return MutableList(size) { Message() }
        }
    }
}
