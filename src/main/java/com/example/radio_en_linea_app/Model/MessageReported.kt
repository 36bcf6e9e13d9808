package com.example.radio_en_linea_app.Model

// JSON of the chat protocol, as Gson writes and reads it.
data class MessageReported(val id: String, val room: String)
