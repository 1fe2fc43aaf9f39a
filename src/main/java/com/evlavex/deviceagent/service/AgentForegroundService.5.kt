package com.evlavex.deviceagent.service

import android.app.Service
import com.evlavex.deviceagent.compat.unauthorizedOf
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.deviceevent.DeviceEventDispatcher
import com.evlavex.deviceagent.deviceevent.ProfileListenerManager
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.reliability.JobJournal
import com.evlavex.deviceagent.reliability.JobResultOutbox
import com.evlavex.deviceagent.scan.NetworkScanner
import com.evlavex.deviceagent.util.TimeUtils
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class AgentForegroundService : Service() {

    /** Outbox for job_result POSTs that could not be sent. */
    private lateinit var jobOutbox: JobResultOutbox

    private lateinit var jobJournal: JobJournal

    private lateinit var profileMgr: DeviceProfileManager

    private lateinit var listenerMgr: ProfileListenerManager

    private lateinit var deviceEventDispatcher: DeviceEventDispatcher

    /**
     * Cleared whenever the server rejects this agent's authorization.
     */
    private val heartbeatConnected = AtomicBoolean(false)

    /**
     * Sent with every job result built here.
     */
    @Volatile
    private var currentExecutionId: String? = null

    /** Servidor sin autorización para este agente: hasta cuándo no generar tráfico. */
    @Volatile
    private var authBlockedUntilMs: Long = 0L

    /** Clave del job en curso en el journal. */
    @Volatile
    private var journalJobKey: String? = null

    private fun sendJobResultReliable(
        api: EvlavexApi,
        cfg: AgentConfigData,
        jobId: String,
        ok: Boolean,
        message: String,
        resultData: Any? = null,
        minilog: JSONObject? = null,
    ) {
        val params = api.buildJobResultParams(cfg, jobId, ok, message, resultData, minilog, currentExecutionId)
        // The journal is marked finished before the POST and its key is cleared, so a second
        // result for the same job never marks it again. A journal failure is swallowed so the
        // result is still sent.
        journalJobKey?.let {
            try { jobJournal.markFinished(it, ok, message, params) } catch (ignored: Exception) {}
            journalJobKey = null
        }
        try {
            api.postRaw("/hw_agent/job_result", params)
        } catch (e: Exception) {
            // Si falla el envío, el resultado queda guardado en el outbox.
            jobOutbox.enqueue("/hw_agent/job_result", params)
            // This runs after the result is queued, so the outbox keeps it even if credentials are
            // then cleared.
            if (unauthorizedOf(e) != null) handleUnauthorized(StateStore(applicationContext), "Job result", e)
        }
    }

    /**
     * Gestiona un error de autorización del servidor: bloquea el tráfico durante un backoff
     * (30-600 s, 60 s por defecto), marca el heartbeat como desconectado, borra las credenciales
     * si el servidor lo pide y avisa al usuario. @return true si era un error de autorización
     * y ya fue gestionado.
     */
    private fun handleUnauthorized(stateStore: StateStore, operation: String, e: Exception): Boolean {
        val auth = unauthorizedOf(e) ?: return false
        // Server values are clamped to 30-600 s; zero or negative means 60 s. For example, 5
        // becomes 30, 1000 becomes 600, and 0 becomes 60.
        val backoff = if (auth.backoffSec > 0) auth.backoffSec.coerceIn(30, 600) else 60
        // With 600 s, traffic is blocked until now + 600000 ms. The 1000L keeps the product in
        // Long.
        authBlockedUntilMs = System.currentTimeMillis() + backoff * 1000L
        heartbeatConnected.set(false)
        // Credentials are only cleared when the server asks for it; otherwise they are kept for
        // the next attempt.
        if (auth.dropCredentials) ConfigStore(applicationContext).clearCredentials()
        val msg = "El servidor no reconoce este agente (${auth.code}). " +
            "Las credenciales se conservan; si el equipo se dio de baja, regístrelo otra vez en Conexión. " +
            "Nuevo intento en $backoff s."
        stateStore.setAuthProblem(msg)
        stateStore.setLastError("$operation: $msg")
        updateNotification("Sin autorización en el servidor: registre el agente otra vez")
        return true
    }

    /**
     * The failure is reported to the server through the outbox path and also recorded in the local
     * last-error state.
     */
    private fun sendUnsupportedBiometricJob(
        api: EvlavexApi,
        cfg: AgentConfigData,
        jobId: String,
        stateStore: StateStore,
        jobLabel: String,
        detail: String,
    ) {
        val result = JSONObject()
            .put("ok", false)
            .put("job_type", jobLabel)
            .put("source", "android_biometric_stub")
            .put("message", detail)

        sendJobResultReliable(api, cfg, jobId, false, "$jobLabel no soportado en este build Android. $detail", result)
        stateStore.setLastError("$jobLabel no soportado en este build Android")
        stateStore.setLastJobError(TimeUtils.utcNowIso())
    }

    private suspend fun handleDeviceDiscoveryJob(
        selStore: SelectionStore,
        payload: JSONObject,
    ): JSONObject {
        val discovered = buildSelectedDevicesForUpload(selStore)
            .map { NetworkScanner.normalizeDevice(it) }
            .filter { it.type.equals("biometric", ignoreCase = true) }
            .toMutableList()
        val errors = JSONArray()
        val force = payload.optBoolean("force", false) || payload.optBoolean("force_probe", false)
        // A scan runs only when forced or when the selection holds no biometric device.
        if (force || discovered.isEmpty()) {
            try {
                val scanned = NetworkScanner.discoverBiometricDevices(applicationContext, 700, 64, 1024)
                discovered.addAll(scanned)
            } catch (e: Exception) {
                errors.put(JSONObject().put("error", e.message ?: e.toString()))
            }
        }
        // Scanned devices are normalized here for the first time, and they were never filtered by
        // type. distinctBy keeps the first entry per localId, so a selected device wins over a
        // scanned duplicate.
        val devices = discovered
            .map { NetworkScanner.normalizeDevice(it) }
            .distinctBy { it.localId }
        val deviceArray = JSONArray()
        devices.forEach { deviceArray.put(it.toJson()) }
        // "ok" is false whenever nothing was found, even if the scan raised no error.
        return JSONObject()
            .put("ok", devices.isNotEmpty())
            .put("message", "Descubrimiento biométrico completado: ${devices.size} dispositivo(s)")
            .put("devices", deviceArray)
            .put("errors", errors)
            .put("source", "android_device_discovery")
    }

    /**
     * Read-only snapshot of config, selection, local state, profiles and outbox size. The outbox
     * size is approximate.
     */
    private fun buildAgentStatus(cfg: AgentConfigData, selStore: SelectionStore, stateStore: StateStore): JSONObject {
        val enabled = selStore.loadEnabledIds()
        val manual = selStore.loadManualDevices()

        val config = JSONObject()
            .put("heartbeat_interval_sec", cfg.heartbeatIntervalSec)
            .put("device_push_interval_sec", cfg.devicePushIntervalSec)
            .put("job_poll_interval_sec", cfg.jobPollIntervalSec)
            .put("jobs_pull_limit", cfg.jobsPullLimit)
            .put("http_timeout", cfg.httpTimeoutSec)
            .put("http_retries", cfg.httpRetries)
            .put("http_verify_ssl", cfg.verifySsl)
            .put("profiles_pull_endpoint", cfg.profilesPullEndpoint)
            .put("profiles_pull_interval_sec", cfg.profilesPullIntervalSec)
            .put("device_event_endpoint", cfg.deviceEventEndpoint)
            .put("device_event_queue_max", cfg.deviceEventQueueMax)
            .put("device_event_batch_max", cfg.deviceEventBatchMax)
            .put("device_event_send_backoff_sec", cfg.deviceEventSendBackoffSec)
            .put("device_event_send_max_attempts", cfg.deviceEventSendMaxAttempts)

        val selection = JSONObject()
            .put("enabled_local_ids", JSONArray(enabled.toList()))
            .put("manual_devices", JSONArray(manual.map { it.toJson() }))

        val agentState = JSONObject()
            .put("service_running", stateStore.isServiceRunning())
            .put("connected", stateStore.isConnected())
            .put("last_error", stateStore.getLastError())
            .put("last_heartbeat_ok", stateStore.getLastHeartbeatOk())
            .put("last_devices_push_ok", stateStore.getLastDevicesPushOk())
            .put("last_jobs_pull", stateStore.getLastJobsPull())
            .put("last_job_ok", stateStore.getLastJobOk())
            .put("last_job_error", stateStore.getLastJobError())

        val profilesSnapshot = profileMgr.getProfilesSnapshot()
        val profiles = JSONObject()
            .put("count", profilesSnapshot.size)
            .put("profile_local_ids", JSONArray(profilesSnapshot.keys.toList()))
            .put("meta", profileMgr.getMetaForPull())
            .put("listeners_active", listenerMgr.listenersActiveCount())
            .put("listeners", listenerMgr.snapshotListeners())
            .put("device_event", deviceEventDispatcher.snapshotMetrics())

        return JSONObject()
            .put("ts_utc", TimeUtils.utcNowIso())
            .put("agent_version", cfg.agentVersion)
            .put("install_id", cfg.installId)
            .put("run_id", cfg.runId)
            .put("agent_name", cfg.agentName)
            .put("machine_name", cfg.machineName)
            .put("base_url", cfg.baseUrl)
            .put("service_pid", android.os.Process.myPid())
            .put("profiles_enabled", cfg.profilesEnabled)
            .put("config", config)
            .put("selection", selection)
            .put(
                "selection_summary",
                JSONObject()
                    .put("enabled_local_ids_count", enabled.size)
                    .put("manual_devices_count", manual.size)
            )
            .put("agent_state", agentState)
            .put("profiles", profiles)
            .put("job_result_outbox", JSONObject().put("size", jobOutbox.approxSize()))
    }

    /**
     * Content is tried in this order: base64 data, then receipt XML, then plain text. Within each,
     * payload fields come before the job's own fields. Throws when none is present.
     */
    private fun extractJobRawBytes(jobObj: JSONObject, payload: JSONObject): ByteArray {
        val fileDataB64 = firstNonBlank(
            optText(payload, "file_data"),
            optText(jobObj, "file_data"),
            optText(payload, "data"),
            optText(jobObj, "data"),
        )
        if (fileDataB64.isNotBlank()) {
            // If the data decodes to nothing, the lookup falls through to the XML and text fields.
            val raw = b64DecodeMaybe(fileDataB64)
            if (raw.isNotEmpty()) return raw
        }

        val xml = firstNonBlank(
            optText(payload, "receipt"),
            optText(payload, "xml_receipt"),
            optText(jobObj, "receipt"),
            optText(jobObj, "xml_receipt"),
        )
        if (xml.isNotBlank()) {
            return xml.toByteArray(Charsets.UTF_8)
        }

        val text = firstNonBlank(
            optText(payload, "text"),
            optText(payload, "receipt_text"),
            optText(jobObj, "text"),
            optText(jobObj, "receipt_text"),
        )
        if (text.isBlank()) {
            throw IllegalArgumentException("Job sin contenido (file_data/text/receipt)")
        }
        // Plain text gets two trailing newlines appended; XML and decoded data are returned
        // unchanged.
        return (text + "\n\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * List order is lookup priority: local id, printer name, printer, device name, proxy, proxy
     * IP, with payload before job each time. Values are trimmed and blanks skipped.
     */
    private fun candidateDeviceIds(jobObj: JSONObject, payload: JSONObject): List<String> {
        val out = mutableListOf<String>()

        fun add(v: String?) {
            val x = v?.trim().orEmpty()
            if (x.isNotEmpty()) out.add(x)
        }

        add(optStringOrNull(payload, "device_local_id"))
        add(optStringOrNull(jobObj, "device_local_id"))

        add(optStringOrNull(payload, "printer_name"))
        add(optStringOrNull(jobObj, "printer_name"))

        add(optStringOrNull(payload, "printer"))
        add(optStringOrNull(jobObj, "printer"))

        add(optStringOrNull(payload, "device_name"))
        add(optStringOrNull(jobObj, "device_name"))

        add(optStringOrNull(payload, "proxy"))
        add(optStringOrNull(jobObj, "proxy"))

        add(optStringOrNull(payload, "proxy_ip"))
        add(optStringOrNull(jobObj, "proxy_ip"))

        // distinct keeps the first occurrence, so the priority order survives duplicates.
        return out.distinct()
    }

}
