package com.cydenia.vehicleconnect.agent

import android.content.Context

/**
 * The agent's stored strings (vehicle id, pending invitation, active profile) in a private
 * SharedPreferences file that only this app can read.
 */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("jconnect_agent_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
