/*
 * Holds optional server-supplied overrides for the agent's timing and event-queue settings.
 * withResponse reads one JSON response, parses and clamps each known key, and returns a copy.
 * apply then lays the non-null overrides over a base AgentConfigData to give the effective config.
 * Each call returns a new instance, so overrides build up across responses.
 */
package com.evlavex.deviceagent.compat

import com.evlavex.deviceagent.data.AgentConfigData
import org.json.JSONObject

/**
 * API-driven runtime tuning overrides.
 */
data class RuntimeTunables(
    val heartbeatIntervalSec: Int? = null,
    val devicePushIntervalSec: Int? = null,
    val jobPollIntervalSec: Int? = null,
    val profilesPullIntervalSec: Int? = null,
    val deviceEventQueueMax: Int? = null,
    val deviceEventBatchMax: Int? = null,
    val deviceEventSendBackoffSec: Double? = null,
    val deviceEventSendMaxAttempts: Int? = null,
) {
    /**
     * A null field keeps the base value. The merged copy is then passed through
     * AgentConfigData.sanitize before it is returned.
     */
    fun apply(base: AgentConfigData): AgentConfigData = AgentConfigData.sanitize(
        base.copy(
            heartbeatIntervalSec = heartbeatIntervalSec ?: base.heartbeatIntervalSec,
            devicePushIntervalSec = devicePushIntervalSec ?: base.devicePushIntervalSec,
            jobPollIntervalSec = jobPollIntervalSec ?: base.jobPollIntervalSec,
            profilesPullIntervalSec = profilesPullIntervalSec ?: base.profilesPullIntervalSec,
            deviceEventQueueMax = deviceEventQueueMax ?: base.deviceEventQueueMax,
            deviceEventBatchMax = deviceEventBatchMax ?: base.deviceEventBatchMax,
            deviceEventSendBackoffSec = deviceEventSendBackoffSec ?: base.deviceEventSendBackoffSec,
            deviceEventSendMaxAttempts = deviceEventSendMaxAttempts ?: base.deviceEventSendMaxAttempts,
        )
    )

    fun withResponse(res: JSONObject?): RuntimeTunables {
        // A null response means no change, and the same instance is returned.
        if (res == null) return this
        // A key that is missing or unusable keeps the current override, which may itself be null.
        return copy(
            heartbeatIntervalSec = parseIntClamped(res.opt("heartbeat_interval_sec"), heartbeatIntervalSec, 15, 600),
            devicePushIntervalSec = parseIntClamped(res.opt("device_push_interval_sec"), devicePushIntervalSec, 60, 3600),
            jobPollIntervalSec = parseIntClamped(res.opt("job_poll_interval_sec"), jobPollIntervalSec, 3, 60),
            profilesPullIntervalSec = parseIntClamped(res.opt("profiles_pull_interval_sec"), profilesPullIntervalSec, 60, 3600),
            deviceEventQueueMax = parseIntClamped(res.opt("device_event_queue_max"), deviceEventQueueMax, 100, 50000),
            deviceEventBatchMax = parseIntClamped(res.opt("device_event_batch_max"), deviceEventBatchMax, 1, 500),
            deviceEventSendBackoffSec = parseDoubleClamped(res.opt("device_event_send_backoff_sec"), deviceEventSendBackoffSec, 0.2, 60.0),
            deviceEventSendMaxAttempts = parseIntClamped(res.opt("device_event_send_max_attempts"), deviceEventSendMaxAttempts, 1, 100),
        )
    }

    private fun parseIntClamped(raw: Any?, fallback: Int?, minValue: Int, maxValue: Int): Int? {
        // A JSON false counts as absent. For example, "job_poll_interval_sec": false keeps the
        // previous value.
        if (raw == null || raw == JSONObject.NULL || raw == false) return fallback
        // Numbers are truncated, so 7.9 becomes 7. Strings are trimmed, so " 30 " becomes 30, but
        // the string "30.5" fails to parse and falls back.
        val value = when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull()
            else -> raw.toString().trim().toIntOrNull()
        }
        // The value is clamped only after a successful parse. With the 15..600 range, 5 becomes 15
        // and 1000 becomes 600.
        return value?.coerceIn(minValue, maxValue) ?: fallback
    }

    private fun parseDoubleClamped(raw: Any?, fallback: Double?, minValue: Double, maxValue: Double): Double? {
        if (raw == null || raw == JSONObject.NULL || raw == false) return fallback
        val value = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.trim().toDoubleOrNull()
            else -> raw.toString().trim().toDoubleOrNull()
        }
        // With the 0.2..60.0 range, 0.05 becomes 0.2. Text that cannot be parsed, such as "abc",
        // keeps the fallback.
        return value?.coerceIn(minValue, maxValue) ?: fallback
    }
}
