package com.cydenia.vehicleconnect.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reads the release manifest (BuildConfig.JCONNECT_UPDATE_MANIFEST_URL): its versionCode against
 * this build's VERSION_CODE, and where to download it (the fallback page when it names none).
 */
object UpdateCheck {
    data class Release(val newer: Boolean, val downloadUrl: String)

    /** Null when updates are disabled in this build. */
    fun latest(): Release? {
        if (!BuildConfig.JCONNECT_UPDATE_ENABLED) return null
        val connection = URL(BuildConfig.JCONNECT_UPDATE_MANIFEST_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            if (connection.responseCode !in 200..299) throw ApiFailure(connection.responseCode, "http_error", "Falha HTTP ${connection.responseCode}.")
            val manifest = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return Release(
                newer = manifest.getInt("versionCode") > BuildConfig.VERSION_CODE,
                downloadUrl = manifest.optString("downloadUrl").ifBlank { BuildConfig.JCONNECT_UPDATE_FALLBACK_URL },
            )
        } finally {
            connection.disconnect()
        }
    }
}
