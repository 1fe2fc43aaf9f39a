/*
 * Sends a GET to the URL on the IO dispatcher and returns only when the status is 2xx.
 */
package com.evlavex.deviceagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun checkConnection(normalized: String) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(normalized)
        .get()
        .build()

    OkHttpClient.Builder().build().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // A 404, for example, surfaces as RuntimeException "HTTP 404".
            throw RuntimeException("HTTP ${response.code}")
        }
    }
}
