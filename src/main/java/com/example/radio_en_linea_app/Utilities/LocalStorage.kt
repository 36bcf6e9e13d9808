/*
 * Wraps private SharedPreferences for string values; a null context makes getItem return an empty
 * string and setItem do nothing.
 */
package com.example.radio_en_linea_app.Utilities

import android.content.Context
import android.util.Log

// Each key is kept in its own preferences file named after the key.
class LocalStorage(val context: Context?) {

    fun getItem(key: String): String {
        context?.let { context ->
            context.getSharedPreferences(key, Context.MODE_PRIVATE)?.let { sharedPrefs ->
                Log.d(LOG_PREFIX, "Trying read sharefPref item ${key}")
                // A missing key yields the empty default, so callers cannot tell an unset item
                // from one stored as empty.
                var response = sharedPrefs.getString(key, "") as String

                Log.d(LOG_PREFIX, "Readed sharefPref item ${key} ${response}")
                return response
            }
        }

        return ""
    }

    fun setItem(key: String, value: String) {
        context?.let {
            it.getSharedPreferences(key, Context.MODE_PRIVATE)?.let {
                val editor = it.edit()
                editor.putString(key, value)
                // commit writes synchronously before returning; its success result is not checked.
                editor.commit()
            }
        }
    }
}
