/*
 * Sends JSON-RPC 2.0 "call" requests through one lazily built OkHttpClient and returns the reply's
 * result. postJson wraps the params with a fresh id and posts them to baseUrl plus path. It turns
 * 401 and 403 into an AgentApiException with status unauthorized, turns other non-2xx codes into
 * RuntimeException, and retries only IOException, with doubling sleeps. When
 * AgentApiException.fromResponse finds an error in the reply, that error is rethrown with the most
 * readable message available. postJson blocks the calling thread, including while it sleeps
 * between attempts, so it must run off the main thread.
 */
package com.evlavex.deviceagent.net

import com.evlavex.deviceagent.checkConnection
import com.evlavex.deviceagent.compat.AgentApiException
import com.evlavex.deviceagent.data.AgentConfigData
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JSON-RPC 2.0 ("call") client over OkHttp. Only network failures are retried; HTTP and
 * JSON-RPC errors are thrown at once.
 */
class OdooJsonRpcClient(
    private val baseUrl: String,
    private val verifySsl: Boolean = true,
    private val timeoutSec: Int = AgentConfigData.DEFAULT_HTTP_TIMEOUT_SEC,
    private val retries: Int = AgentConfigData.DEFAULT_HTTP_RETRIES,
    private val retryBackoffSec: Double = AgentConfigData.DEFAULT_HTTP_RETRY_BACKOFF_SEC,
) {
    /**
     * Source of request ids: incrementAndGet makes the first id 1 and keeps ids distinct when
     * several threads share the client.
     */
    private val nextId = AtomicLong()

    /**
     * Built on first use; the single timeoutSec value bounds connecting, reading and writing
     * separately.
     */
    private val http: OkHttpClient by lazy {
        val b = OkHttpClient.Builder()
            .connectTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
        if (!verifySsl) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), SecureRandom()) }
            b.sslSocketFactory(ssl.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
        }
        b.build()
    }

    /** Plain HTTP check of the base URL (any 2xx answer). */
    suspend fun ping() = checkConnection(baseUrl)

    /** POSTs `params` as a JSON-RPC "call" to baseUrl + path and returns the reply's `result`. */
    fun postJson(path: String, params: JSONObject?): Any? {
        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("method", "call")
            .put("params", params ?: JSONObject())
            .put("id", nextId.incrementAndGet())
            .toString()
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        var attempt = 0
        while (true) {
            val text = try {
                http.newCall(request).execute().use { response ->
                    if (response.code == 401 || response.code == 403) {
                        throw AgentApiException("http_${response.code}", "HTTP ${response.code}", status = "unauthorized")
                    }
                    if (!response.isSuccessful) throw RuntimeException("HTTP ${response.code}")
                    // A missing body is read as an empty string.
                    response.body?.string().orEmpty()
                }
            } catch (e: IOException) {
                // Waits retryBackoffSec, then twice that, and so on, before each new attempt.
                if (attempt >= retries) throw e
                // With retries 2 and backoff 0.5 the sequence is: fail, wait 500 ms, fail, wait
                // 1000 ms, fail and rethrow. So there are at most retries + 1 requests.
                Thread.sleep((retryBackoffSec * 1000 * (1L shl attempt)).toLong())
                attempt++
                continue
            }
            // An empty or non-JSON body throws JSONException here, outside the try, so it is never
            // retried.
            val reply = JSONObject(text)
            AgentApiException.fromResponse(reply, "JSON-RPC error")?.let { e ->
                // Odoo puts the readable text in error.data.message, plain JSON-RPC in error.message.
                val err = reply.optJSONObject("error")
                val msg = err?.optJSONObject("data")?.optString("message").orEmpty()
                    .ifBlank { err?.optString("message").orEmpty() }.ifBlank { e.message.orEmpty() }
                // Code, status, backoffSec and the re-register and drop-credentials flags are
                // carried over unchanged; only the message is replaced.
                throw AgentApiException(e.code, msg, e.status, e.backoffSec, e.reRegisterRequired, e.dropCredentials)
            }
            // A JSON null result and a missing result both come back as Kotlin null.
            return reply.opt("result").takeIf { it != JSONObject.NULL }
        }
    }
}
