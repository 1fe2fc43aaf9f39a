/*
 * Keeps the agent's runtime status in the shared preferences file: running and enabled flags, a
 * connected flag, text timestamps and errors, and heartbeat timing. The stored running flag can
 * outlive a killed process, so it is checked against ActivityManager's list of running services.
 * isHealthy combines that liveness check with the connected flag and the age of the last
 * successful heartbeat. The connected flag has several writers: markHeartbeatOk sets it true and
 * clears authProblem, while setting authProblem forces it false.
 */
package com.evlavex.deviceagent.data

import android.app.ActivityManager
import android.content.Context
import com.evlavex.deviceagent.service.AgentForegroundService

class StateStore(private val context: Context) {
    /**
     * Same file as SelectionStore; every key here is prefixed "state_" to keep them apart.
     */
    private val prefs = context.getSharedPreferences("evlavex_device_agent_prefs", Context.MODE_PRIVATE)

    var isServiceRunning: Boolean
        get() = prefs.getBoolean("state_service_running", false)
        set(running) {
            prefs.edit().putBoolean("state_service_running", running).apply()
        }

    /** True, если пользователь не выключил сам агент/автосинк. */
    var isServiceEnabled: Boolean
        get() = prefs.getBoolean("state_service_enabled", true)
        set(enabled) {
            // Defaults to true, so the agent counts as enabled until it is explicitly switched
            // off.
            prefs.edit().putBoolean("state_service_enabled", enabled).apply()
        }

    /**
     * Сбрасывает флаги running/connected, если сервис фактически не запущен.
     */
    fun resolveServiceRunning(): Boolean {
        val alive = isAgentServiceAlive()
        // Only a stale true flag is corrected; a service that is not running cannot be connected
        // either, so isConnected is cleared with it.
        if (!alive && isServiceRunning) {
            isServiceRunning = false
            isConnected = false
        }
        // Returns the live check, not the stored flag, even when nothing was rewritten.
        return alive
    }

    /**
     * Реально ли жив foreground service EvlaVex Device Agent.
     * Не полагается только на SharedPreferences: после kill процесса флаг может остаться true.
     */
    fun isAgentServiceAlive(): Boolean {
        // Without an ActivityManager the stored flag is the only information available.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return isServiceRunning
        val serviceClassName = AgentForegroundService::class.java.name
        return try {
            // The service is matched by this app's package and the exact service class name; a
            // null list becomes false through the == true comparison.
            @Suppress("DEPRECATION")
            manager.getRunningServices(Int.MAX_VALUE)
                ?.any { info ->
                    info.service.packageName == context.packageName &&
                        info.service.className == serviceClassName
                } == true
        } catch (_: Exception) {
            // Если система ограничила список — используем последний известный флаг
            isServiceRunning
        }
    }

    var isConnected: Boolean
        get() = prefs.getBoolean("state_connected", false)
        set(connected) {
            prefs.edit().putBoolean("state_connected", connected).apply()
        }

    /**
     * Text fields read back as an empty string when never set.
     */
    var lastError: String
        get() = prefs.getString("state_last_error", "").orEmpty()
        set(err) {
            prefs.edit().putString("state_last_error", err).apply()
        }

    /**
     * Separate from the millisecond value written by markHeartbeatOk, which does not update this
     * string.
     */
    var lastHeartbeatOk: String
        get() = prefs.getString("state_last_heartbeat_ok", "").orEmpty()
        set(ts) {
            prefs.edit().putString("state_last_heartbeat_ok", ts).apply()
        }

    var lastDevicesPushOk: String
        get() = prefs.getString("state_last_devices_push_ok", "").orEmpty()
        set(ts) {
            prefs.edit().putString("state_last_devices_push_ok", ts).apply()
        }

    var lastJobsPull: String
        get() = prefs.getString("state_last_jobs_pull", "").orEmpty()
        set(ts) {
            prefs.edit().putString("state_last_jobs_pull", ts).apply()
        }

    var lastJobOk: String
        get() = prefs.getString("state_last_job_ok", "").orEmpty()
        set(ts) {
            prefs.edit().putString("state_last_job_ok", ts).apply()
        }

    var lastJobError: String
        get() = prefs.getString("state_last_job_error", "").orEmpty()
        set(ts) {
            prefs.edit().putString("state_last_job_error", ts).apply()
        }

    fun markHeartbeatOk(intervalSec: Int) {
        // One editor writes the timestamp, interval, connected flag and cleared auth problem
        // together in a single apply.
        prefs.edit()
            .putLong(KEY_LAST_HEARTBEAT_OK_MS, System.currentTimeMillis())
            .putInt(KEY_HEARTBEAT_INTERVAL_SEC, intervalSec)
            .putBoolean("state_connected", true)
            .putString(KEY_AUTH_PROBLEM, "")
            .apply()
    }

    /**
     * 0 when no heartbeat has succeeded, which makes the age huge and isHealthy false.
     */
    fun lastHeartbeatOkMs(): Long = prefs.getLong(KEY_LAST_HEARTBEAT_OK_MS, 0L)

    /**
     * Health-check по фактическому heartbeat, а не по PID процесса.
     * Сервис должен быть жив, а heartbeat — не старше max(180 с, 3 интервала).
     */
    fun isHealthy(serviceAlive: Boolean = isAgentServiceAlive()): Boolean {
        if (!serviceAlive || !isConnected) return false
        // The interval is floored at 15 s. Example: interval 30 gives 90 000 ms, below the 180 000
        // ms floor, so the limit is 180 s; interval 120 gives 360 000 ms, a 360 s limit.
        val interval = prefs.getInt(KEY_HEARTBEAT_INTERVAL_SEC, AgentConfigData.HEARTBEAT_INTERVAL_SEC).coerceAtLeast(15)
        val limit = maxOf(180_000L, interval * 3_000L)
        val age = System.currentTimeMillis() - lastHeartbeatOkMs()
        // A negative age, from a heartbeat time later than the current clock, also counts as
        // unhealthy.
        return age in 0..limit
    }

    var authProblem: String
        get() = prefs.getString(KEY_AUTH_PROBLEM, "").orEmpty()
        set(message) {
            // Any assignment, even an empty string, also sets the connected flag to false.
            prefs.edit().putString(KEY_AUTH_PROBLEM, message).putBoolean("state_connected", false).apply()
        }

    companion object {
        private const val KEY_LAST_HEARTBEAT_OK_MS = "state_last_heartbeat_ok_ms"
        private const val KEY_HEARTBEAT_INTERVAL_SEC = "state_heartbeat_interval_sec"
        private const val KEY_AUTH_PROBLEM = "state_auth_problem"
    }
}
