/*
 * Wraps each agent call to the server's hw_agent endpoints: it builds a JSON request body, sends
 * it through OdooJsonRpcClient.postJson, turns error replies into AgentApiException and reshapes
 * the reply. Registration comes first and returns the agent_id and token. Every later call reads
 * those values from AgentConfigData and adds them to the body, along with whichever optional
 * identity fields are not blank and the same platform fields. Only pushDevices retries: it posts
 * again while the server replies with a busy status. Replies that are not JSON objects are wrapped
 * so that callers still get a JSONObject.
 */
package com.evlavex.deviceagent.net

import com.evlavex.deviceagent.compat.AgentApiException
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.util.TimeUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de alto nivel para el controlador hw_agent (EVLAVEX).
 */
class EvlavexApi(private val client: OdooJsonRpcClient) {

    /**
     * Every request body gets this pair of fields; job_file_url is always declared false here.
     */
    private fun putPlatform(params: JSONObject) {
        params.put("agent_platform", "android")
        params.put("agent_features", JSONObject().put("job_file_url", false))
    }

    /**
     * Registro inicial desde usuario/clave del operador.
     * El servidor devuelve agent_id/token.
     */
    fun registerWithLogin(
        login: String,
        password: String,
        name: String,
        machineName: String,
        installId: String = "",
    ): Pair<Long, String> {
        // The agent version comes from the AgentConfigData constant, not from a stored config,
        // because no config exists yet at this point.
        val params = JSONObject().apply {
            put("login", login)
            put("password", password)
            put("name", name)
            put("machine_name", machineName)
            if (installId.isNotBlank()) put("install_id", installId)
            putPlatform(this)
            put("agent_version", AgentConfigData.AGENT_VERSION)
        }
        val res = client.postJson(PATH_REGISTER_WITH_LOGIN, params)
        // A reply that is not a JSON object, such as an array or null, cannot carry an id or
        // token, so it fails at once.
        val result = res as? JSONObject ?: throw RuntimeException("Respuesta inesperada del servidor: $res")
        val e = AgentApiException.fromResponse(result, "register_with_login error")
        if (e != null) {
            // Only the two credential codes get their own user-facing Spanish messages; any other
            // server error is thrown unchanged.
            when (e.code) {
                "missing_credentials" -> throw AgentApiException(e.code, "Falta el usuario o la contraseña.")
                "invalid_credentials" -> throw AgentApiException(e.code, "Usuario o contraseña incorrectos.")
                else -> throw e
            }
        }
        val agentId = result.optLong("agent_id", 0)
        val token = result.optString("token", "")
        // optLong and optString fall back to 0 and "" when a key is missing, so this check also
        // catches replies that lack the fields entirely.
        if (agentId <= 0 || token.isBlank()) {
            throw RuntimeException("El servidor no devolvió agent_id/token.")
        }
        return agentId to token
    }

    /**
     * Server errors only arrive inside a JSON object; arrays, strings and null are returned
     * unchanged for the caller to wrap.
     */
    private fun Any?.checked(op: String): Any? {
        if (this is JSONObject) {
            AgentApiException.fromResponse(this, "$op error")?.let { throw it }
        }
        return this
    }

    fun heartbeat(cfg: AgentConfigData): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.agentName.isNotBlank()) put("agent_name", cfg.agentName)
            if (cfg.machineName.isNotBlank()) put("machine_name", cfg.machineName)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
        }
        val res = client.postJson(PATH_HEARTBEAT, params).checked("heartbeat")
        // A reply that is not an object is placed under "result", so callers can always treat the
        // return value as a JSONObject.
        return if (res is JSONObject) res else JSONObject().put("result", res)
    }

    fun pushDevices(cfg: AgentConfigData, devices: List<DeviceInfo>): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.agentName.isNotBlank()) put("agent_name", cfg.agentName)
            if (cfg.machineName.isNotBlank()) put("machine_name", cfg.machineName)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
            // Each device is serialized once, before the retry loop, so every attempt sends the
            // same body and timestamp.
            val arr = JSONArray()
            for (d in devices) arr.put(d.toJson())
            put("devices", arr)
        }

        // The loop makes at most 6 posts and sleeps at most 5 times. A busy reply on the 6th
        // attempt throws "devices_push busy timeout" before any further sleep.
        var attempt = 1
        val total = 6
        while (true) {
            val res = client.postJson(PATH_DEVICES, params).checked("push_devices")
            val jo = res as? JSONObject ?: return JSONObject().put("result", res)
            val status = jo.optString("status", "").trim().lowercase()
            // Any status other than "busy", including a missing one, is treated as final and
            // returned to the caller.
            if (status != "busy") return jo

            // A missing, NaN, infinite or non-positive retry_after_sec falls back to 2 seconds.
            // The wait is then clamped, so 30 becomes 10 s and 0.05 becomes 0.2 s.
            val retry = jo.optDouble("retry_after_sec", 2.0).let { if (it.isNaN() || it.isInfinite() || it <= 0) 2.0 else it }
            val waitSec = retry.coerceIn(0.2, 10.0)
            if (attempt >= total) throw RuntimeException("devices_push busy timeout")
            // If the thread is interrupted, the flag is set again and the loop keeps going. Later
            // sleeps then throw at once, so the remaining attempts run without waiting.
            try { Thread.sleep((waitSec * 1000).toLong()) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            if (attempt == total) throw RuntimeException("devices_push failed")
            attempt++
        }
    }

    fun pullJobsEnvelope(cfg: AgentConfigData, limit: Int): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("limit", limit)
        }
        val res = client.postJson(PATH_JOBS_PULL, params).checked("jobs_pull")
        // The reply always comes back with a "jobs" key. A bare array is wrapped, and an object
        // missing the key is changed in place to get an empty array.
        return when (res) {
            is JSONArray -> JSONObject().put("jobs", res)
            is JSONObject -> res.apply { if (!has("jobs")) put("jobs", JSONArray()) }
            else -> JSONObject().put("jobs", JSONArray())
        }
    }

    fun pullJobs(cfg: AgentConfigData, limit: Int): JSONArray {
        // optJSONArray returns null when "jobs" is not an array, for example a JSON null, and that
        // case becomes an empty list.
        return pullJobsEnvelope(cfg, limit).optJSONArray("jobs") ?: JSONArray()
    }

    fun sendJobResult(
        cfg: AgentConfigData,
        jobId: String,
        ok: Boolean,
        message: String,
        resultData: Any? = null,
        minilog: JSONObject? = null,
        executionId: String = "",
    ): Any? {
        // The reply is returned raw because it goes through postRaw rather than checked(). Errors
        // inside an object reply are still thrown.
        val body = buildJobResultParams(cfg, jobId, ok, message, resultData, minilog, executionId)
        return postRaw(PATH_JOB_RESULT, body)
    }

    /**
     * The body is public, so callers can build a job result without sending it here.
     */
    fun buildJobResultParams(
        cfg: AgentConfigData,
        jobId: String,
        ok: Boolean,
        message: String,
        resultData: Any? = null,
        minilog: JSONObject? = null,
        executionId: String = "",
    ): JSONObject {
        return JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
            // job_id numérico si se puede convertir; si no, como texto
            val jid = jobId.toLongOrNull()
            // "42" is sent as the number 42, while "job-42" is sent as the string "job-42".
            if (jid != null) put("job_id", jid) else put("job_id", jobId)
            if (executionId.isNotBlank()) put("execution_id", executionId)
            // The outcome is written twice, as state ("done" or "error") and as ok. The text is
            // also written twice, under result_message and message.
            put("state", if (ok) "done" else "error")
            put("result_message", message)
            put("ok", ok)
            put("message", message)
            if (resultData != null) put("result", resultData)
            if (minilog != null) put("minilog", minilog)
        }
    }

    fun pullDeviceProfiles(cfg: AgentConfigData, localIds: List<String>, meta: JSONObject? = null): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
            val arr = JSONArray()
            // IDs are trimmed and blank ones are dropped, so [" a ", ""] sends only
            // {"local_id":"a"}.
            for (id in localIds) {
                val t = id.trim()
                if (t.isNotEmpty()) arr.put(JSONObject().put("local_id", t))
            }
            put("devices", arr)
            // Only these three version keys are copied from meta; keys that are missing or hold
            // JSON null are left out.
            if (meta != null) {
                if (meta.has("profiles_version") && !meta.isNull("profiles_version")) put("profiles_version", meta.get("profiles_version"))
                if (meta.has("profiles_etag") && !meta.isNull("profiles_etag")) put("profiles_etag", meta.get("profiles_etag"))
                if (meta.has("profiles_updated_at") && !meta.isNull("profiles_updated_at")) put("profiles_updated_at", meta.get("profiles_updated_at"))
            }
        }
        // A blank endpoint in the config becomes null here, so the default path is used instead.
        val endpoint = cfg.profilesPullEndpoint.ifBlank { null } ?: PATH_DEVICE_PROFILES_PULL
        val res = client.postJson(endpoint, params).checked("device_profiles_pull")
        return if (res is JSONObject) res else JSONObject().put("result", res)
    }

    fun sendDeviceEvent(cfg: AgentConfigData, event: JSONObject): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
            put("event", event)
        }
        // Single events and batches share the same endpoint setting and the same fallback; they
        // differ only in the "event" versus "events" key.
        val endpoint = cfg.deviceEventEndpoint.ifBlank { null } ?: PATH_DEVICE_EVENT
        val res = client.postJson(endpoint, params).checked("device_event")
        return if (res is JSONObject) res else JSONObject().put("result", res)
    }

    fun sendDeviceEventsBatch(cfg: AgentConfigData, events: JSONArray): JSONObject {
        val params = JSONObject().apply {
            put("agent_id", cfg.agentId)
            put("token", cfg.token)
            if (cfg.installId.isNotBlank()) put("install_id", cfg.installId)
            if (cfg.runId.isNotBlank()) put("run_id", cfg.runId)
            if (cfg.agentVersion.isNotBlank()) put("agent_version", cfg.agentVersion)
            putPlatform(this)
            put("ts_utc", TimeUtils.utcNowIso())
            put("events", events)
        }
        val endpoint = cfg.deviceEventEndpoint.ifBlank { null } ?: PATH_DEVICE_EVENT
        val res = client.postJson(endpoint, params).checked("device_event")
        return if (res is JSONObject) res else JSONObject().put("result", res)
    }

    /**
     * The label for the error exception is built from the path, for example "/hw_agent/job_result
     * error".
     */
    fun postRaw(path: String, params: JSONObject): Any? {
        val result = client.postJson(path, params)
        if (result is JSONObject) {
            AgentApiException.fromResponse(result, "$path error")?.let { throw it }
        }
        return result
    }

    companion object {
        /**
         * Relative paths that are passed to OdooJsonRpcClient.postJson.
         */
        const val PATH_REGISTER_WITH_LOGIN = "/hw_agent/register_with_login"
        const val PATH_HEARTBEAT = "/hw_agent/heartbeat"
        const val PATH_DEVICES = "/hw_agent/devices"
        const val PATH_JOBS_PULL = "/hw_agent/jobs/pull"
        const val PATH_JOB_RESULT = "/hw_agent/job_result"
        const val PATH_DEVICE_PROFILES_PULL = "/hw_agent/device_profiles/pull"
        const val PATH_DEVICE_EVENT = "/hw_agent/device_event"
    }
}
