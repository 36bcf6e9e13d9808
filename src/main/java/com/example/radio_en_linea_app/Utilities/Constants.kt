/*
 * Shared string constants; every storage and notification key starts with PREFIX_STORAGE, and
 * LOG_PREFIX tags log lines.
 */
package com.example.radio_en_linea_app.Utilities

const val PREFIX_STORAGE = "la_voz_de_iberoamerica_app_"

const val NOTIFICATION_PLAY_EXTRA = "${PREFIX_STORAGE}notification_play_pause_extra"
const val NOTIFICATION_ACTION_PLAY = "${PREFIX_STORAGE}notification_action_play"

const val LOG_PREFIX = "KatKiriKatKat"
const val USERNAME_KEY = "${PREFIX_STORAGE}username"
const val ACCEPTED_TERMS_KEY = "${PREFIX_STORAGE}terms_accepted"
