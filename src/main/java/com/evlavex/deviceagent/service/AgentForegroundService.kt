package com.evlavex.deviceagent.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import com.evlavex.deviceagent.compat.RuntimeTunables
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.deviceevent.DeviceEventDispatcher
import com.evlavex.deviceagent.deviceevent.ProfileListenerManager
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.reliability.JobJournal
import com.evlavex.deviceagent.reliability.JobResultOutbox
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// Service that starts and stops the device agent, handles incoming start, stop and
// wake intents, and manages the foreground state.
class AgentForegroundService : Service() {

    companion object {
        const val ACTION_START = "com.evlavex.deviceagent.action.START"
        const val ACTION_STOP = "com.evlavex.deviceagent.action.STOP"
        const val ACTION_WAKE = "com.evlavex.deviceagent.action.WAKE"
        private const val CHANNEL_ID = "evlavex_agent"
        private const val NOTIF_ID = 1001
        private val DEVICE_JOB_TYPES = setOf("print", "text", "device_command", "command")
    }

    @Volatile private var authBlockedUntilMs: Long = 0L

    /**
     * SupervisorJob keeps one loop's failure from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    private var heartbeatJob: Job? = null
    private lateinit var profileMgr: DeviceProfileManager
    private var jobOutbox: JobResultOutbox? = null
    private var jobJournal: JobJournal? = null
    private lateinit var deviceEventDispatcher: DeviceEventDispatcher
    private var listenerMgr: ProfileListenerManager? = null

    @Volatile private var runtimeTunables = RuntimeTunables()
    @Volatile private var lastNotificationText: String = ""

    private val heartbeatConnected = AtomicBoolean(false)
    private val pendingProfilesPull = AtomicBoolean(true)
    private val heartbeatPayloads = ConcurrentLinkedQueue<JSONObject>()

    @Volatile private var journalJobKey: String? = null
    private val runId = UUID.randomUUID().toString()

    @Volatile private var currentCfg: AgentConfigData = AgentConfigData("", 0L, "", "", "")
    @Volatile private var currentExecutionId: String = ""

    private val serviceStop = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Not sticky, so the system does not restart the service after an explicit stop.
            ACTION_STOP -> { stopAgent(stopService = true); return START_NOT_STICKY }
            // Clearing the auth block lets the next check proceed at once; it then falls through
            // to startAgent like any other start intent.
            ACTION_WAKE -> authBlockedUntilMs = 0L
        }
        startAgent(); return START_STICKY
    }

    private fun startAgent() {
        // A non-null loop job means the agent is already running, so repeated start or wake
        // intents do not launch a second set of loops.
        if (loopJob != null) return
        serviceStop.set(false)
        createNotificationChannel()
        startForegroundCompat(buildNotification("Iniciando…"))
        val stateStore = StateStore(applicationContext)
        stateStore.serviceEnabled = true; stateStore.serviceRunning = true
        profileMgr = DeviceProfileManager(applicationContext).also { it.loadFromDisk() }
        jobOutbox = JobResultOutbox(applicationContext)
        jobJournal = JobJournal(applicationContext)
        // The lambda reads currentCfg on each call, so later config changes reach the dispatcher.
        deviceEventDispatcher = DeviceEventDispatcher { currentCfg }
        listenerMgr = ProfileListenerManager(profileMgr, deviceEventDispatcher, serviceStop)
        heartbeatConnected.set(false); pendingProfilesPull.set(true)
        loopJob = scope.launch { runLoop(stateStore) }
        heartbeatJob = scope.launch { heartbeatLoop(stateStore) }
    }

    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If starting with both foreground types throws, this retries with data sync alone so
            // the service still becomes foreground.
            try { startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
            catch (e: Exception) { startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
        } else { startForeground(NOTIF_ID, notification) }
    }

    private fun stopAgent(stopService: Boolean) {
        // Set first, so listeners and loops sharing this flag see the stop before their jobs are
        // cancelled.
        serviceStop.set(true)
        try { listenerMgr?.stopAll() } catch (_: Exception) {}
        // deviceEventDispatcher is lateinit and is unset when the service is destroyed without
        // ever starting.
        try { if (::deviceEventDispatcher.isInitialized) deviceEventDispatcher.clear() } catch (_: Exception) {}
        loopJob?.cancel(); loopJob = null
        heartbeatJob?.cancel(); heartbeatJob = null
        StateStore(applicationContext).also { it.serviceRunning = false; it.connected = false }
        stopForegroundCompat()
        if (stopService) stopSelf()
    }

    /**
     * stopSelf is skipped because the service is already being destroyed.
     */
    override fun onDestroy() { stopAgent(stopService = false); super.onDestroy() }
}
