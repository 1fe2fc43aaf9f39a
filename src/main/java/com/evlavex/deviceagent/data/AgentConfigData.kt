/*
 * Holds the agent's credentials and its tuning values for HTTP, heartbeats, job polling, printing,
 * profile pulls and device-event sending, with defaults taken from the companion constants.
 * sanitize returns a normalized copy: it trims strings, fills in a blank agent name and print
 * encoding, normalizes the base URL and endpoint paths, and clamps numeric values into bounded
 * ranges. hasCredentials and isReady report whether the base URL, id and token are all usable.
 */
package com.evlavex.deviceagent.data

import com.evlavex.deviceagent.BuildConfig

data class AgentConfigData(
    val baseUrl: String,
    val agentId: Long,
    val token: String,
    val agentName: String,
    val machineName: String,
    val installId: String = "",
    val runId: String = "",
    val agentVersion: String = AGENT_VERSION,
    val verifySsl: Boolean = true,
    val httpTimeoutSec: Int = DEFAULT_HTTP_TIMEOUT_SEC,
    val httpRetries: Int = DEFAULT_HTTP_RETRIES,
    val httpRetryBackoffSec: Double = DEFAULT_HTTP_RETRY_BACKOFF_SEC,
    val heartbeatIntervalSec: Int = HEARTBEAT_INTERVAL_SEC,
    val devicePushIntervalSec: Int = DEVICE_PUSH_INTERVAL_SEC,
    val jobPollIntervalSec: Int = JOB_POLL_INTERVAL_SEC,
    val jobsPullLimit: Int = JOBS_PULL_LIMIT,
    /** Encoding de texto para impresión. */
    val printEncoding: String = DEFAULT_PRINT_ENCODING,
    val profilesEnabled: Boolean = true,
    val profilesPullEndpoint: String = PROFILES_PULL_ENDPOINT_DEFAULT,
    val profilesPullIntervalSec: Int = PROFILES_PULL_INTERVAL_SEC,

    val deviceEventEndpoint: String = DEVICE_EVENT_ENDPOINT_DEFAULT,
    val deviceEventQueueMax: Int = DEVICE_EVENT_QUEUE_MAX_DEFAULT,
    val deviceEventBatchMax: Int = DEVICE_EVENT_BATCH_MAX_DEFAULT,
    val deviceEventSendBackoffSec: Double = DEVICE_EVENT_SEND_BACKOFF_SEC_DEFAULT,
    val deviceEventSendMaxAttempts: Int = DEVICE_EVENT_SEND_MAX_ATTEMPTS_DEFAULT
) {
    /**
     * Needs a non-blank base URL, a positive agent id and a non-blank token. After sanitize, a
     * zero or negative agentId becomes 0, so this returns false.
     */
    fun hasCredentials(): Boolean = baseUrl.isNotBlank() && agentId > 0 && token.isNotBlank()
    /**
     * Delegates to hasCredentials and checks no other condition.
     */
    fun isReady(): Boolean = hasCredentials()

    companion object {
        // Compile-time constant from the build config, used as the default agentVersion; sanitize
        // keeps whatever value is set.
        const val AGENT_VERSION = BuildConfig.VERSION_NAME

        const val HEARTBEAT_INTERVAL_SEC = 60
        const val DEVICE_PUSH_INTERVAL_SEC = 180
        const val JOB_POLL_INTERVAL_SEC = 5
        const val JOBS_PULL_LIMIT = 5

        // Also acts as the floor in sanitize, so a configured timeout of 30 becomes 60.
        const val DEFAULT_HTTP_TIMEOUT_SEC = 60
        const val DEFAULT_HTTP_RETRIES = 2
        const val DEFAULT_HTTP_RETRY_BACKOFF_SEC = 0.8

        const val DEFAULT_PRINT_ENCODING = "cp850"

        const val PROFILES_PULL_ENDPOINT_DEFAULT = "/hw_agent/device_profiles/pull"
        const val PROFILES_PULL_INTERVAL_SEC = 300

        const val DEVICE_EVENT_ENDPOINT_DEFAULT = "/hw_agent/device_event"
        const val DEVICE_EVENT_QUEUE_MAX_DEFAULT = 5000
        const val DEVICE_EVENT_BATCH_MAX_DEFAULT = 50
        const val DEVICE_EVENT_SEND_BACKOFF_SEC_DEFAULT = 2.0
        const val DEVICE_EVENT_SEND_MAX_ATTEMPTS_DEFAULT = 10

        // Null or blank input, and any value containing "://", fall back to default, so only
        // relative paths survive. A missing leading slash is added, e.g. "hw_agent/x" becomes
        // "/hw_agent/x".
        fun normalizeEndpointPath(path: String?, default: String): String {
            val p = path?.trim().orEmpty()
            if (p.isBlank()) return default
            if (p.contains("://")) return default
            return if (p.startsWith('/')) p else "/$p"
        }

        fun normalizeBaseUrl(url: String): String {
            val raw = url.trim().trimEnd('/')
            if (raw.isBlank()) return ""
            return if (raw.contains("://")) raw.trimEnd('/') else "https://$raw".trimEnd('/')
        }

        // Returns a copy rather than changing cfg. Some clamp examples: jobsPullLimit 0 becomes 1
        // and 80 becomes 50, heartbeatIntervalSec 10 becomes 15, and deviceEventSendBackoffSec
        // 0.05 becomes 0.2.
        fun sanitize(cfg: AgentConfigData): AgentConfigData {
            val machine = cfg.machineName.trim()
            // A blank name is built from the trimmed machine name, e.g. machine "POS1" gives
            // "Agente POS1". With no machine name it is just "Agente".
            val agentName = cfg.agentName.trim().ifBlank {
                if (machine.isNotBlank()) "Agente $machine" else "Agente"
            }
            // Whitespace-only encoding falls back to the default; any other name is kept without
            // being checked.
            val encoding = cfg.printEncoding.trim().let {
                it.ifBlank { DEFAULT_PRINT_ENCODING }
            }

            // agentVersion, verifySsl y profilesEnabled se conservan tal cual.
            return cfg.copy(
                baseUrl = normalizeBaseUrl(cfg.baseUrl),
                agentId = if (cfg.agentId > 0) cfg.agentId else 0L,
                token = cfg.token.trim(),
                agentName = agentName,
                machineName = machine,
                installId = cfg.installId.trim(),
                runId = cfg.runId.trim(),
                httpTimeoutSec = cfg.httpTimeoutSec.coerceAtLeast(DEFAULT_HTTP_TIMEOUT_SEC),
                httpRetries = cfg.httpRetries.coerceAtLeast(0),
                httpRetryBackoffSec = cfg.httpRetryBackoffSec.coerceAtLeast(0.0),
                // The floors are the lowest values the server's tunables may set.
                heartbeatIntervalSec = cfg.heartbeatIntervalSec.coerceAtLeast(15),
                devicePushIntervalSec = cfg.devicePushIntervalSec.coerceAtLeast(60),
                jobPollIntervalSec = cfg.jobPollIntervalSec.coerceAtLeast(3),
                jobsPullLimit = cfg.jobsPullLimit.coerceIn(1, 50),
                printEncoding = encoding,
                profilesPullEndpoint = normalizeEndpointPath(cfg.profilesPullEndpoint, PROFILES_PULL_ENDPOINT_DEFAULT),
                profilesPullIntervalSec = cfg.profilesPullIntervalSec.coerceAtLeast(60),
                deviceEventEndpoint = normalizeEndpointPath(cfg.deviceEventEndpoint, DEVICE_EVENT_ENDPOINT_DEFAULT),
                deviceEventQueueMax = cfg.deviceEventQueueMax.coerceAtLeast(100),
                deviceEventBatchMax = cfg.deviceEventBatchMax.coerceIn(1, 500),
                deviceEventSendBackoffSec = cfg.deviceEventSendBackoffSec.coerceIn(0.2, 60.0),
                deviceEventSendMaxAttempts = cfg.deviceEventSendMaxAttempts.coerceIn(1, 100)
            )
        }
    }
}
