package com.example.radio_en_linea_app.Model

// JSON of the chat protocol, as Gson writes and reads it.
data class UserBlocked(val username: String, val bad_username: String)
