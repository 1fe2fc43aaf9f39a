/*
 * Persists the agent configuration in one private SharedPreferences file. Every value passes
 * through AgentConfigData.sanitize on both load and save. load reads each key with a fallback:
 * names come from the device manufacturer and model, endpoints and encoding from literals, and the
 * rest from AgentConfigData constants. It also creates and stores an install id the first time one
 * is missing. save writes all fields in one editor batch, while clearCredentials resets only the
 * agent id and token.
 */
package com.evlavex.deviceagent.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class ConfigStore(private val context: Context) {

    /**
     * All reads and writes in this class go through this single file named by
     * PrefsKeys.PREFS_NAME; MODE_PRIVATE keeps it readable only by this app.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PrefsKeys.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getString returns a nullable String, so each string default is repeated after the elvis
     * operator. Calling load can write to storage, because getOrCreateInstallId saves a new id
     * when none is stored.
     */
    fun load(): AgentConfigData {
        // trim drops the edge space when one part is empty, so a blank model with manufacturer
        // "Acme" gives "Acme", not "Acme ".
        val defaultMachine = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Stored values are passed through sanitize before being returned, so a value edited
        // outside save gets the same treatment as input to save.
        return AgentConfigData.sanitize(
            AgentConfigData(
                baseUrl = prefs.getString(PrefsKeys.BASE_URL, "") ?: "",
                agentId = prefs.getLong(PrefsKeys.AGENT_ID, 0L),
                token = prefs.getString(PrefsKeys.TOKEN, "") ?: "",
                agentName = prefs.getString(PrefsKeys.AGENT_NAME, "Agente $defaultMachine") ?: "Agente $defaultMachine",
                machineName = prefs.getString(PrefsKeys.MACHINE_NAME, defaultMachine) ?: defaultMachine,
                installId = getOrCreateInstallId(),
                verifySsl = prefs.getBoolean(PrefsKeys.VERIFY_SSL, true),
                httpTimeoutSec = prefs.getInt(PrefsKeys.HTTP_TIMEOUT_SEC, AgentConfigData.DEFAULT_HTTP_TIMEOUT_SEC),
                httpRetries = prefs.getInt(PrefsKeys.HTTP_RETRIES, AgentConfigData.DEFAULT_HTTP_RETRIES),
                httpRetryBackoffSec = prefs.getFloat(PrefsKeys.HTTP_RETRY_BACKOFF_SEC, 0.8f).toDouble(),
                heartbeatIntervalSec = prefs.getInt(PrefsKeys.HEARTBEAT_INTERVAL_SEC, AgentConfigData.HEARTBEAT_INTERVAL_SEC),
                devicePushIntervalSec = prefs.getInt(PrefsKeys.DEVICE_PUSH_INTERVAL_SEC, AgentConfigData.DEVICE_PUSH_INTERVAL_SEC),
                jobPollIntervalSec = prefs.getInt(PrefsKeys.JOB_POLL_INTERVAL_SEC, AgentConfigData.JOB_POLL_INTERVAL_SEC),
                jobsPullLimit = prefs.getInt(PrefsKeys.JOBS_PULL_LIMIT, AgentConfigData.JOBS_PULL_LIMIT),
                printEncoding = prefs.getString(PrefsKeys.PRINT_ENCODING, "cp850") ?: "cp850",
                profilesEnabled = prefs.getBoolean(PrefsKeys.PROFILES_ENABLED, true),
                profilesPullEndpoint = prefs.getString(PrefsKeys.PROFILES_PULL_ENDPOINT, "/hw_agent/device_profiles/pull")
                    ?: "/hw_agent/device_profiles/pull",
                profilesPullIntervalSec = prefs.getInt(PrefsKeys.PROFILES_PULL_INTERVAL_SEC, AgentConfigData.PROFILES_PULL_INTERVAL_SEC),
                deviceEventEndpoint = prefs.getString(PrefsKeys.DEVICE_EVENT_ENDPOINT, "/hw_agent/device_event")
                    ?: "/hw_agent/device_event",
                deviceEventQueueMax = prefs.getInt(PrefsKeys.DEVICE_EVENT_QUEUE_MAX, AgentConfigData.DEVICE_EVENT_QUEUE_MAX_DEFAULT),
                deviceEventBatchMax = prefs.getInt(PrefsKeys.DEVICE_EVENT_BATCH_MAX, AgentConfigData.DEVICE_EVENT_BATCH_MAX_DEFAULT),
                deviceEventSendBackoffSec = prefs.getFloat(PrefsKeys.DEVICE_EVENT_SEND_BACKOFF_SEC, 2.0f).toDouble(),
                deviceEventSendMaxAttempts = prefs.getInt(PrefsKeys.DEVICE_EVENT_SEND_MAX_ATTEMPTS, AgentConfigData.DEVICE_EVENT_SEND_MAX_ATTEMPTS_DEFAULT)
            )
        )
    }

    /**
     * Both backoff doubles are stored as floats, so values do not round-trip exactly: 0.8 is read
     * back as 0.800000011920929. apply updates the in-memory map at once and writes to disk later,
     * so a load right after save already sees the new values.
     */
    fun save(cfg: AgentConfigData) {
        // Sanitizing before writing means the stored values are the ones load would return after
        // its own sanitize pass.
        val clean = AgentConfigData.sanitize(cfg)
        prefs.edit()
            .putString(PrefsKeys.BASE_URL, clean.baseUrl)
            .putLong(PrefsKeys.AGENT_ID, clean.agentId)
            .putString(PrefsKeys.TOKEN, clean.token)
            .putString(PrefsKeys.AGENT_NAME, clean.agentName)
            .putString(PrefsKeys.MACHINE_NAME, clean.machineName)
            .putString(PrefsKeys.INSTALL_ID, clean.installId)
            .putBoolean(PrefsKeys.VERIFY_SSL, clean.verifySsl)
            .putInt(PrefsKeys.HTTP_TIMEOUT_SEC, clean.httpTimeoutSec)
            .putInt(PrefsKeys.HTTP_RETRIES, clean.httpRetries)
            .putFloat(PrefsKeys.HTTP_RETRY_BACKOFF_SEC, clean.httpRetryBackoffSec.toFloat())
            .putInt(PrefsKeys.HEARTBEAT_INTERVAL_SEC, clean.heartbeatIntervalSec)
            .putInt(PrefsKeys.DEVICE_PUSH_INTERVAL_SEC, clean.devicePushIntervalSec)
            .putInt(PrefsKeys.JOB_POLL_INTERVAL_SEC, clean.jobPollIntervalSec)
            .putInt(PrefsKeys.JOBS_PULL_LIMIT, clean.jobsPullLimit)
            .putString(PrefsKeys.PRINT_ENCODING, clean.printEncoding)
            .putBoolean(PrefsKeys.PROFILES_ENABLED, clean.profilesEnabled)
            .putString(PrefsKeys.PROFILES_PULL_ENDPOINT, clean.profilesPullEndpoint)
            .putInt(PrefsKeys.PROFILES_PULL_INTERVAL_SEC, clean.profilesPullIntervalSec)
            .putString(PrefsKeys.DEVICE_EVENT_ENDPOINT, clean.deviceEventEndpoint)
            .putInt(PrefsKeys.DEVICE_EVENT_QUEUE_MAX, clean.deviceEventQueueMax)
            .putInt(PrefsKeys.DEVICE_EVENT_BATCH_MAX, clean.deviceEventBatchMax)
            .putFloat(PrefsKeys.DEVICE_EVENT_SEND_BACKOFF_SEC, clean.deviceEventSendBackoffSec.toFloat())
            .putInt(PrefsKeys.DEVICE_EVENT_SEND_MAX_ATTEMPTS, clean.deviceEventSendMaxAttempts)
            .apply()
    }

    fun clearCredentials(): Boolean {
        // An agent id of 0 or below and a blank token both count as absent. For example, id 0 with
        // token "  " gives false.
        val hadCredentials = prefs.getLong(PrefsKeys.AGENT_ID, 0L) > 0L || prefs.getString(PrefsKeys.TOKEN, "").orEmpty().isNotBlank()
        // The install id, names, endpoints and intervals are kept; only the two credential keys
        // are reset to their empty values.
        prefs.edit()
            .putLong(PrefsKeys.AGENT_ID, 0L)
            .putString(PrefsKeys.TOKEN, "")
            .apply()
        return hadCredentials
    }

    private fun getOrCreateInstallId(): String {
        // A whitespace-only stored id counts as missing and is replaced. An existing id is
        // returned trimmed.
        val current = prefs.getString(PrefsKeys.INSTALL_ID, "").orEmpty().trim()
        if (current.isNotBlank()) return current
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(PrefsKeys.INSTALL_ID, id).apply()
        return id
    }
}
