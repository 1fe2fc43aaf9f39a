/*
 * Keeps a device agent running inside an Android foreground service, as two coroutines on one IO
 * scope: a heartbeat loop, and a main loop that pushes selected devices, pulls device profiles and
 * pulls jobs. The two loops share state through volatile and atomic fields. Heartbeat responses
 * reach the main loop through a queue, one shared deadline pauses both loops after an
 * authorization error, and every server response updates the runtime tunables from which each pass
 * rebuilds its configuration. Each pulled job is mapped to a canonical type, recorded in a journal
 * when it touches a device, dispatched, and answered through sendJobResultReliable; posts that
 * fail are queued in an outbox, which the main loop drains while the heartbeat is up. Print jobs
 * become ESC/POS raster bytes for PDFs and images, or prepared text otherwise, with sizes and
 * write timings read from the device's print profile.
 */
package com.evlavex.deviceagent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evlavex.deviceagent.R
import com.evlavex.deviceagent.compat.RuntimeTunables
import com.evlavex.deviceagent.compat.unauthorizedOf
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.deviceevent.DeviceEventDispatcher
import com.evlavex.deviceagent.deviceevent.ProfileListenerManager
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.net.OdooJsonRpcClient
import com.evlavex.deviceagent.print.DevicePrinter
import com.evlavex.deviceagent.print.EscPosRasterRenderer
import com.evlavex.deviceagent.print.PrintUtils
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.reliability.JobJournal
import com.evlavex.deviceagent.reliability.JobResultOutbox
import com.evlavex.deviceagent.scan.NetworkScanner
import com.evlavex.deviceagent.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Service that starts and stops the device agent, handles incoming start, stop and
// wake intents, and manages the foreground state.
class AgentForegroundService : Service() {

    /**
     * Static entry points used from outside the service. Each one persists the enabled flag before
     * it sends its intent, so the stored flag already reflects the request by the time
     * onStartCommand runs.
     */
    companion object {
        const val ACTION_START = "com.evlavex.deviceagent.action.START"
        const val ACTION_STOP = "com.evlavex.deviceagent.action.STOP"
        const val ACTION_WAKE = "com.evlavex.deviceagent.action.WAKE"
        private const val CHANNEL_ID = "evlavex_agent"
        /**
         * The same id is used by startForeground and by updateNotification, so each update
         * replaces the foreground notification in place instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001
        // Job types tracked in the job journal.
        private val DEVICE_JOB_TYPES = hashSetOf(
            "print",
            "text",
            "employee_roster_sync",
            "biometric_pull",
            "capture_fingerprint_signature",
            "device_command",
            "command",
            "device_discovery"
        )

        /**
         * Raster width used for 61–90 mm paper, for paper wider than 120 mm, and when no width is
         * configured at all or the receipt is wider than 32 characters.
         */
        private const val DEFAULT_RASTER_WIDTH_DOTS = 576

        /**
         * Used when no threshold key in the profile holds a positive value. Profile values are
         * clamped to 32..240.
         */
        private const val DEFAULT_RASTER_THRESHOLD = 180

        /**
         * Used when no band-rows key holds a positive value. In fast stream mode it is also the
         * floor for a configured value.
         */
        private const val DEFAULT_RASTER_BAND_ROWS = 192

        /**
         * Used when no tile-height key holds a positive value. Profile values are clamped to
         * 512..8192.
         */
        private const val DEFAULT_PDF_TILE_HEIGHT_DOTS = 4096

        /**
         * Upper clamp for explicit width keys in the profile. It is also the width chosen for
         * paper between 91 and 120 mm.
         */
        private const val MAX_RASTER_WIDTH_DOTS = 832

        /**
         * ACTION_START has no case of its own in onStartCommand, so it falls through to
         * startAgent. That call does nothing if the loops are already running.
         */
        fun start(context: Context) {
            val appContext = context.applicationContext
            StateStore(appContext).isServiceEnabled = true
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Uses ACTION_WAKE, which also clears the authorization block, so both loops retry at once
         * instead of waiting out the backoff.
         */
        fun restart(context: Context) {
            val appContext = context.applicationContext
            StateStore(appContext).isServiceEnabled = true
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_WAKE
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends ACTION_STOP with a plain startService. onStartCommand handles it by calling
         * stopAgent with stopService = true.
         */
        fun stop(context: Context) {
            StateStore(context.applicationContext).isServiceEnabled = false
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    // Guardia 401/403: hasta este instante no se reintenta con la API key actual.
    @Volatile private var authBlockedUntilMs: Long = 0L

    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other. Dispatchers.IO runs the
     * blocking network and disk calls made by both loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A non-null loopJob marks the agent as started. startAgent returns early while it is set, and
     * stopAgent clears it.
     */
    private var loopJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * These lateinit managers are created only in startAgent. stopAgent can also run from
     * onDestroy before they exist, so its accesses to them are guarded or wrapped in try.
     */
    private lateinit var profileMgr: DeviceProfileManager
    /** Outbox for job_result POSTs that could not be sent. */
    private lateinit var jobOutbox: JobResultOutbox
    /**
     * Remembers whether each device job was started or finished, so a job delivered again after a
     * crash is not sent to the device a second time.
     */
    private lateinit var jobJournal: JobJournal
    private lateinit var deviceEventDispatcher: DeviceEventDispatcher
    private lateinit var listenerMgr: ProfileListenerManager

    // Tunables dinámicos que el servidor ajusta en cada respuesta de heartbeat.
    @Volatile private var runtimeTunables = RuntimeTunables()
    // Last text posted, so identical notification updates are skipped.
    @Volatile private var lastNotificationText: String = ""

    /**
     * Set to true only after a heartbeat succeeds. It is cleared on a heartbeat failure or an
     * authorization error. The main loop flushes the result outbox and device events only while it
     * is true.
     */
    private val heartbeatConnected = AtomicBoolean(false)
    /**
     * Starts as true, so the first main-loop pass pulls profiles at once. A heartbeat that reports
     * a different profiles_version sets it again. It is cleared after a pull attempt that did not
     * throw.
     */
    private val pendingProfilesPull = AtomicBoolean(true)
    /**
     * Hands heartbeat responses from the heartbeat coroutine to the main loop. A concurrent queue
     * is used because the two coroutines can run on different IO threads.
     */
    private val heartbeatPayloads = ConcurrentLinkedQueue<JSONObject>()

    /** Clave del job en curso en el journal. */
    @Volatile private var journalJobKey: String? = null
    /**
     * Generated once per service instance and stamped into every configuration through copy(runId
     * = ...). Results and the status report can therefore be tied to this run.
     */
    private val runId = UUID.randomUUID().toString().replace("-", "")

    /**
     * The DeviceEventDispatcher reads this through a lambda, so it always sees the configuration
     * with the latest tunables. The main loop reassigns it after every response that changes them.
     */
    @Volatile private var currentCfg: AgentConfigData = AgentConfigData("", 0L, "", "", "")
    /**
     * Set for each job in handleJobs and read by sendJobResultReliable. This relies on jobs being
     * handled one at a time.
     */
    @Volatile private var currentExecutionId: String = ""

    /**
     * Set by stopAgent and polled by both loops and by updateNotification. ProfileListenerManager
     * receives the same instance.
     */
    private val serviceStop = AtomicBoolean(false)

    /**
     * A null intent, as delivered on a sticky restart, reaches startAgent just like ACTION_START
     * does. ACTION_WAKE first clears the auth deadline and then also calls startAgent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopAgent(stopService = true); return START_NOT_STICKY }
            ACTION_WAKE -> authBlockedUntilMs = 0L
        }
        startAgent(); return START_STICKY
    }

    /**
     * The order of steps matters. Foreground status comes first. The managers are built next, with
     * ProfileListenerManager receiving the profile manager and the dispatcher. The two loops are
     * launched last, after the flags have been reset.
     */
    private fun startAgent() {
        if (loopJob != null) return
        serviceStop.set(false)
        createNotificationChannel()
        // A service launched with startForegroundService must call startForeground promptly, so
        // this happens before any disk or network work.
        startForegroundCompat(buildNotification("Iniciando…"))
        val stateStore = StateStore(applicationContext)
        stateStore.isServiceEnabled = true; stateStore.isServiceRunning = true
        profileMgr = DeviceProfileManager(applicationContext).also { it.loadFromDisk() }
        jobOutbox = JobResultOutbox(applicationContext)
        jobJournal = JobJournal(applicationContext)
        // The lambda defers reading currentCfg until the dispatcher needs it, instead of capturing
        // the configuration as it is right now.
        deviceEventDispatcher = DeviceEventDispatcher { currentCfg }
        listenerMgr = ProfileListenerManager(profileMgr, deviceEventDispatcher, serviceStop)
        // Clears any state left from an earlier start. The profile pull is flagged so the first
        // pass fetches profiles at once.
        heartbeatConnected.set(false); pendingProfilesPull.set(true)
        loopJob = scope.launch { runLoop(stateStore) }
        heartbeatJob = scope.launch { heartbeatLoop(stateStore) }
    }

    /**
     * On Android Q and later, the service first asks for both the connected-device and data-sync
     * types. If that call throws, it retries with data-sync alone. Older versions take no type
     * argument.
     */
    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
            catch (e: Exception) { startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
        } else { startForeground(NOTIFICATION_ID, notification) }
    }

    /**
     * The stop flag is set first, so both loops exit at their next check and notification updates
     * stop. After that, listeners and queued device events are released and the jobs are
     * cancelled.
     */
    private fun stopAgent(stopService: Boolean) {
        serviceStop.set(true)
        try { listenerMgr.stopAll() } catch (_: Exception) {}
        try { if (::deviceEventDispatcher.isInitialized) deviceEventDispatcher.clear() } catch (_: Exception) {}
        loopJob?.cancel(); loopJob = null
        heartbeatJob?.cancel(); heartbeatJob = null
        // Persists the not-running and not-connected state so that other readers of StateStore see
        // the stop.
        StateStore(applicationContext).also { it.isServiceRunning = false; it.isConnected = false }
        stopForegroundCompat()
        if (stopService) stopSelf()
    }

    /**
     * Tears down without calling stopSelf, because the service is already being destroyed.
     */
    override fun onDestroy() { stopAgent(stopService = false); super.onDestroy() }

    // Main polling loop: reads the stored configuration, drains queued heartbeat payloads,
    // pushes devices, pulls profiles and jobs, and then waits before the next pass.
    private suspend fun runLoop(stateStore: StateStore) {
        // Configuration is reloaded from ConfigStore on every pass, so credential or URL changes
        // are picked up without restarting the service.
        val configStore = ConfigStore(applicationContext)
        val selectionStore = SelectionStore(applicationContext)

        // The API client is rebuilt only when the key made of the connection settings changes.
        // Otherwise the same instance is reused across passes.
        var lastApiKey: String? = null
        var api: EvlavexApi? = null

        // Both schedules start at 0, so the first pass pushes devices and, when profiles are
        // enabled, pulls them at once.
        var nextDevicePushMs = 0L
        var nextProfilesPullMs = 0L
        var firstLoop = true

        try {
            while (!serviceStop.get()) {
                val cfgBase = configStore.load()
                // Unlike the heartbeat loop, which waits and retries, a missing credential ends
                // this loop. The finally block then stops the service.
                if (!cfgBase.hasCredentials()) {
                    stateStore.lastError = "Falta configuración (agent_id/token). Deteniendo servicio."
                    return
                }

                val nowMsPreLoop = System.currentTimeMillis()
                val blockedUntil = authBlockedUntilMs
                if (blockedUntil > nowMsPreLoop) {
                    // Sleeps at most 5 s at a time so the stop flag is checked again. A deadline
                    // 60 s away, for example, takes twelve 5-second sleeps.
                    val sleepMs = min(blockedUntil - nowMsPreLoop, 5_000L)
                    delay(sleepMs)
                    continue
                }

                // Tunables from the latest server response are applied over the stored
                // configuration on every pass, and the copy stamps in this run's id.
                var cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                currentCfg = cfg

                // Listeners are reconciled once with the first usable configuration. After that,
                // they are reconciled only when a payload changes the profiles.
                if (firstLoop) {
                    try {
                        listenerMgr.reconcile(cfg)
                    } catch (_: Exception) {
                    }
                    firstLoop = false
                }

                val apiKey = buildApiKey(cfg)
                // buildApiKey covers only the connection settings. Everything else in cfg is
                // passed to each API call.
                if (api == null || apiKey != lastApiKey) {
                    lastApiKey = apiKey
                    api = EvlavexApi(
                        OdooJsonRpcClient(
                            cfg.baseUrl,
                            cfg.verifySsl,
                            cfg.httpTimeoutSec,
                            cfg.httpRetries,
                            cfg.httpRetryBackoffSec
                        )
                    )
                }
                // Copies the var into a non-null val, so the rest of the pass can use it without
                // null checks.
                val activeApi = api

                // Taken once per pass, so both schedules below are measured from the same instant.
                val nowMs = System.currentTimeMillis()

                // Drenar heartbeats encolados (serial)
                while (true) {
                    // All queued heartbeat payloads are handled before any request is made. A
                    // payload that throws is dropped, and draining continues.
                    val payload = heartbeatPayloads.poll() ?: break
                    try {
                        // The version is read before the update. If the stored version is "v3" and
                        // the heartbeat reports "v4", a pull is flagged even when the payload's
                        // own profiles were applied.
                        val beforeProfiles = (profileMgr.getProfilesVersion() ?: "").trim()

                        val changedProfiles = profileMgr.maybeUpdateFromPayload(payload, "heartbeat")
                        if (changedProfiles) {
                            listenerMgr.reconcile(cfg)
                        }

                        // A blank or missing profiles_version in the payload never flags a pull.
                        val afterProfiles = payload.optString("profiles_version", "").trim().takeIf { it.isNotBlank() }
                        if (afterProfiles != null && beforeProfiles != afterProfiles) {
                            pendingProfilesPull.set(true)
                        }
                    } catch (_: Exception) {
                    }
                }


                // ---------------- Devices ----------------
                if (nowMs >= nextDevicePushMs) {
                    // When no device is enabled, no request is sent, but the next push is still
                    // scheduled.
                    try {
                        val devices = buildSelectedDevicesForUpload(selectionStore)
                        if (devices.isNotEmpty()) {
                            val res = activeApi.pushDevices(cfg, devices)
                            // Every response may carry new tunables. cfg is rebuilt right away, so
                            // the later steps of this pass use the server's values.
                            runtimeTunables = runtimeTunables.withResponse(res)
                            cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                            currentCfg = cfg
                            val changedProfiles = profileMgr.maybeUpdateFromPayload(res, "devices")
                            if (changedProfiles) {
                                listenerMgr.reconcile(cfg)
                            }
                            stateStore.lastDevicesPushOk = TimeUtils.utcNowIso()
                        }
                    } catch (e: Exception) {
                        val msg = e.message ?: e.toString()
                        // On an authorization error the pass restarts without moving the schedule.
                        // The next pass waits at the auth check, and the push is retried after the
                        // block ends.
                        if (handleUnauthorized(stateStore, "Push devices", e)) {
                            continue
                        }
                        stateStore.lastError = "Push devices error: $msg"
                    }
                    // The interval has a floor of 60 s and also applies after ordinary errors.
                    // With devicePushIntervalSec = 30 the next push is 60000 ms later.
                    nextDevicePushMs = nowMs + max(cfg.devicePushIntervalSec, 60) * 1000L
                }


                // ---------------- Profiles pull (perfiles remotos) ----------------
                if (cfg.profilesEnabled) {
                    // A pull runs when a heartbeat flagged a version change or when the timer has
                    // expired, whichever comes first.
                    if (pendingProfilesPull.get() || nowMs >= nextProfilesPullMs) {
                        try {
                            val selectedIds = selectionStore.loadEnabledIds().toList()
                            // With nothing selected, no request is sent, but the flag is still
                            // cleared below.
                            if (selectedIds.isNotEmpty()) {
                                val payload = activeApi.pullDeviceProfiles(cfg, selectedIds, profileMgr.getMetaForPull())
                                runtimeTunables = runtimeTunables.withResponse(payload)
                                cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                                currentCfg = cfg


                                val changedProfiles = profileMgr.maybeUpdateFromPayload(payload, "device_profiles/pull")
                                if (changedProfiles) {
                                    listenerMgr.reconcile(cfg)
                                }
                            }
                            pendingProfilesPull.set(false)
                        } catch (e: Exception) {
                            val msg = e.message ?: e.toString()
                            if (handleUnauthorized(stateStore, "Pull profiles", e)) {
                                continue
                            }
                            stateStore.lastError = "Pull profiles error: $msg"
                        }
                        // Same 60 s floor as the device push. The schedule also advances after a
                        // non-authorization failure.
                        nextProfilesPullMs = nowMs + max(cfg.profilesPullIntervalSec, 60) * 1000L
                    }
                }

                // ---------------- Pull jobs ----------------
                var nextDelayMs: Long
                try {
                    // jobsPullLimit caps how many jobs the server returns in one envelope.
                    val envelope = activeApi.pullJobsEnvelope(cfg, cfg.jobsPullLimit)
                    runtimeTunables = runtimeTunables.withResponse(envelope)
                    cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                    currentCfg = cfg
                    // A response without a jobs array counts as an empty batch.
                    val jobs = envelope.optJSONArray("jobs") ?: JSONArray()
                    stateStore.lastJobsPull = TimeUtils.utcNowIso()

                    if (jobs.length() > 0) {
                        handleJobs(activeApi, cfg, jobs, selectionStore, stateStore)
                        // After a non-empty batch the loop polls again after only 1 s, so a
                        // backlog drains quickly. Otherwise it waits the poll interval, which has
                        // a floor of 1 s.
                        nextDelayMs = 1_000L
                    } else {
                        nextDelayMs = max(cfg.jobPollIntervalSec, 1) * 1000L
                    }
                } catch (e: Exception) {
                    val msg = e.message ?: e.toString()
                    if (handleUnauthorized(stateStore, "Pull jobs", e)) {
                        continue
                    }
                    stateStore.lastError = "Pull jobs error: $msg"
                    nextDelayMs = max(cfg.jobPollIntervalSec, 1) * 1000L
                }

                // ---------------- Device events ----------------
                if (heartbeatConnected.get()) {
                    // Drenar outbox de resultados de jobs
                    flushJobResultOutbox(activeApi)

                    // Device events and queued job results are sent only while the heartbeat
                    // reports a connection. Until then they stay queued.
                    deviceEventDispatcher.flush(activeApi)
                }

                // Device pushes and profile pulls have their own timers, but they are checked only
                // once per pass of this delay.
                delay(nextDelayMs)
            }
        } finally {
            // Runs on return, on an exception and on cancellation, including cancellation by
            // stopAgent. In each case it stops the listeners, drops foreground status and calls
            // stopSelf.
            stateStore.isServiceRunning = false
            stateStore.isConnected = false
            try {
                listenerMgr.stopAll()
            } catch (_: Exception) {
            }
            stopForegroundCompat()
            stopSelf()
        }
    }

  /**
   * Runs alongside runLoop with its own API client. Without credentials it waits 5 s and checks
   * again, instead of ending as the main loop does.
   */
  private suspend fun heartbeatLoop(stateStore: StateStore) {
    val store = ConfigStore(applicationContext)
    var api: EvlavexApi? = null
    var lastKey: String? = null
    while (!serviceStop.get()) {
      val rawCfg = store.load()
      if (!rawCfg.hasCredentials()) {
        delay(5000)
        continue
      }
      // Si la guardia 401/403 está activa, esperar en vez de reintentar.
      val blockMs = authBlockedUntilMs - System.currentTimeMillis()
      // Waits in steps of at most 5 s while the shared authorization deadline is in the future, so
      // no heartbeat is sent during the backoff.
      if (blockMs > 0) {
        delay(minOf(blockMs, 5000))
        continue
      }
      var cfg = runtimeTunables.apply(rawCfg).copy(runId = runId)
      val key = buildApiKey(cfg)
      // As in runLoop, the client is rebuilt only when the connection-settings key changes.
      if (api == null || lastKey != key) {
        api = EvlavexApi(OdooJsonRpcClient(cfg.baseUrl, cfg.verifySsl, cfg.httpTimeoutSec, cfg.httpRetries, cfg.httpRetryBackoffSec))
        lastKey = key
      }
      try {
        // The payload is not handled here. It is queued for the main loop, which applies any
        // profile changes and decides whether to pull profiles.
        val payload = api.heartbeat(cfg)
        runtimeTunables = runtimeTunables.withResponse(payload)
        cfg = runtimeTunables.apply(rawCfg).copy(runId = runId)
        heartbeatPayloads.add(payload)
        heartbeatConnected.set(true)
        // Uses cfg as rebuilt from this response, so the heartbeat interval reported to StateStore
        // already includes any server change.
        stateStore.markHeartbeatOk(cfg.heartbeatIntervalSec)
        stateStore.lastHeartbeatOk = TimeUtils.utcNowIso()
        updateNotification("Conectado · último contacto ${clock()}")
      } catch (e: Exception) {
        heartbeatConnected.set(false)
        stateStore.isConnected = false
        // Errores de autorización: los gestiona handleUnauthorized y se vuelve a iterar sin esperar.
        if (handleUnauthorized(stateStore, "Heartbeat", e)) continue
        stateStore.lastError = "Heartbeat error: ${e.message ?: e}"
        updateNotification("Sin conexión con el servidor · reintentando")
      }
      // The sleep has a floor of 15 s. An interval of 10 s gives 15000 ms, and 60 s gives 60000
      // ms.
      val baseInterval = cfg.heartbeatIntervalSec.coerceAtLeast(15)
      val sleepMs = baseInterval * 1000L
      delay(sleepMs)
    }
  }

  /**
   * Local wall-clock time in HH:mm, shown in the connected notification.
   */
  private fun clock(): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

  /** Envía hasta 50 resultados pendientes de la outbox. */
  private fun flushJobResultOutbox(api: EvlavexApi) {
    try {
      // Sends entries that sendJobResultReliable queued after a failed post. Any error ends the
      // flush quietly, and the remaining entries wait for a later pass.
      jobOutbox.flush(50, OutboxPostCall(api))
    } catch (_: Exception) {
      // Los errores al enviar se ignoran.
    }
  }

  /**
   * For each enabled id it takes the device from the selected snapshot, else from the manual list,
   * else derives one from the id itself. Devices are then normalized, and only the first of any
   * duplicate localId is kept.
   */
  private fun buildSelectedDevicesForUpload(selStore: SelectionStore): List<DeviceInfo> {
    val enabled = selStore.loadEnabledIds()
    val manualById = selStore.loadManualDevices().associateBy { it.localId }
    val selectedById = selStore.loadSelectedDevicesSnapshot().associateBy { it.localId }
    val out = ArrayList<DeviceInfo>()
    for (id in enabled) {
      val d = selectedById[id] ?: manualById[id] ?: deviceFromLocalId(id)
      out.add(NetworkScanner.normalizeDevice(d))
    }
    return out.distinctBy { it.localId }
  }

  /**
   * Selection data is loaded once per batch, and jobs are handled one after another in the order
   * received.
   */
  private suspend fun handleJobs(api: EvlavexApi, cfg: AgentConfigData, jobs: JSONArray, selStore: SelectionStore, stateStore: StateStore) {
    val enabledIds = selStore.loadEnabledIds()
    val manualById = selStore.loadManualDevices().associateBy { it.localId }
    val selectedById = selStore.loadSelectedDevicesSnapshot().associateBy { it.localId }

    for (k in 0 until jobs.length()) {
      val jobObj = jobs.optJSONObject(k) ?: continue
      // A job without job_id or id is skipped, and no result is sent for it.
      val jobId = jobObj.opt("job_id")?.toString() ?: jobObj.opt("id")?.toString() ?: continue

      // execution_id del job, para correlacionar el resultado.
      currentExecutionId = (jobObj.opt("execution_id") as? String)?.trim() ?: ""
      // Accept both job_type and type, and the action in the payload or at top-level.
      var jobType = jobObj.optString("job_type", jobObj.optString("type", "")).trim().ifBlank { "print" }.lowercase()
      // The payload can be a JSON object or a JSON string. asJsonObject gives an empty object for
      // anything else.
      val payload = asJsonObject(jobObj.opt("payload"))
      // The payload's action wins over a top-level action. The result is trimmed and lower-cased
      // before matching.
      val action = firstNonBlank(payload.optString("action", ""), jobObj.optString("action", "")).trim().lowercase()
      // Maps aliases to one canonical type. "attendance_pull" becomes "biometric_pull", and
      // "profile_sync" with action "employee_roster_sync" becomes roster sync. The action is
      // checked whatever the type is, so a "print" job with action "device_discovery" is handled
      // as discovery.
      jobType = when {
        (jobType == "profile_sync" || jobType == "profiles_sync") && action == "employee_roster_sync" -> "employee_roster_sync"
        jobType == "device_discovery" || jobType == "discovery" || action == "device_discovery" -> "device_discovery"
        jobType == "biometric_pull" || jobType == "attendance_pull" || action == "biometric_pull" -> "biometric_pull"
        jobType == "capture_fingerprint_signature" ||
          jobType == "fingerprint_capture" ||
          jobType == "finger_capture" ||
          action == "capture_fingerprint_signature" ||
          action == "capture_fingerprint_test" -> "capture_fingerprint_signature"
        else -> jobType
      }

      // Profiles can be in the job payload. Update from job envelope and payload.
      try {
        // Profiles are applied from both the envelope and the payload, and listeners are
        // reconciled at most once even if both changed. A failure here does not stop the job.
        val changedFromJob = profileMgr.maybeUpdateFromPayload(jobObj, "job:$jobId")
        val changedFromPayload = profileMgr.maybeUpdateFromPayload(payload, "job_payload:$jobId")
        if (changedFromJob || changedFromPayload) {
          listenerMgr.reconcile(cfg)
        }
      } catch (_: Exception) {}

      // Journal de envío al dispositivo: si el proceso muere con el job en
      // estado STARTED, al reintentarlo se reporta como interrumpido.
      journalJobKey = null
      // Only device job types are journaled, under the key "agentId:jobId".
      if (jobType in DEVICE_JOB_TYPES) {
        val key = "${cfg.agentId}:$jobId"
        val entry = jobJournal.lookup(key)
        when {
          // A job that already finished successfully is answered again with the stored message and
          // is not re-run. journalJobKey is null here, so the journal entry is left as it is. An
          // entry that finished with ok = false falls to the else branch and runs again.
          entry.state == JobJournal.State.FINISHED && entry.ok -> {
            // Ya se ejecutó con éxito: se reenvía el resultado y NO se
            // re-ejecuta en el dispositivo.
            val msg = entry.message.takeIf { it.isNotBlank() } ?: "Printed"
            sendJobResultReliable(api, cfg, jobId, true, msg)
            stateStore.lastJobOk = TimeUtils.utcNowIso()
            continue
          }
          // journalJobKey is set first, so this failure result marks the entry finished. A later
          // delivery of the same job then takes one of the other branches instead of this warning
          // again.
          entry.state == JobJournal.State.STARTED -> {
            // El agente cayó durante el envío: el resultado real se perdió, así
            // que NO se reporta OK, se avisa. No marca START de nuevo.
            journalJobKey = key
            sendJobResultReliable(
              api, cfg, jobId, false,
              "Trabajo interrumpido: el agente se cerró mientras lo enviaba al dispositivo. Revise la impresora y repita la impresión si no salió."
            )
            journalJobKey = null
            stateStore.lastJobError = TimeUtils.utcNowIso()
            continue
          }
          else -> {
            // Sin ejecución previa: se marca STARTED antes de despachar.
            jobJournal.markStarted(key)
            journalJobKey = key
          }
        }
      }

      // This catch covers every branch. An unexpected exception sends a "Job error" result for
      // this job, and the loop continues with the next job in the batch.
      try {
      when (jobType) {

        "device_command", "command" -> {
          // Resolves the target device the same way as print jobs. An unresolved device or an
          // unusable command fails the job without touching any device.
          val candidates = candidateDeviceIds(jobObj, payload)
          val device = resolveTargetDevice(candidates, enabledIds, selectedById, manualById)
          if (device == null) {
            sendJobResultReliable(api, cfg, jobId, false, "No se pudo resolver la impresora/dispositivo del job")
            stateStore.lastJobError = TimeUtils.utcNowIso()
            // Moves on to the next job in the batch. The failure result above has already closed
            // the journal entry.
            continue
          }
          // Profile lookup uses the job's identifiers plus the resolved device's localId, so a
          // profile keyed by localId is found even when the job named the printer in another way.
          val payloadProfile = profileMgr.getProfileForIdentifiers((candidates + device.localId).distinct())
          val payloadSection = profileMgr.getPrintProfileSection(payloadProfile)
          val cmdBytes = resolveCommandBytes(payload, payloadSection)
          if (cmdBytes == null || cmdBytes.isEmpty()) {
            sendJobResultReliable(api, cfg, jobId, false, "Comando inválido (command_hex/command)")
            stateStore.lastJobError = TimeUtils.utcNowIso()
            continue
          }
          try {
            // Command bytes are written with the default write options, not the profile-driven
            // ones used for print jobs.
            DevicePrinter.print(device, cmdBytes)
            sendJobResultReliable(api, cfg, jobId, true, "Command sent")
            stateStore.lastError = ""
            stateStore.lastJobOk = TimeUtils.utcNowIso()
          } catch (e: Exception) {
            sendJobResultReliable(api, cfg, jobId, false, "Command error: ${e.message}")
            stateStore.lastError = "Command error: ${e.message}"
            stateStore.lastJobError = TimeUtils.utcNowIso()
          }
        }

        "device_discovery" -> {
          val discoveryResult = handleDeviceDiscoveryJob(selStore, payload)
          // The job counts as successful if discovery reports ok or returned at least one device.
          val ok = discoveryResult.optBoolean("ok", false) || (discoveryResult.optJSONArray("devices")?.length() ?: 0) > 0
          val message = discoveryResult.optString("message", "Device discovery completed")
          sendJobResultReliable(api, cfg, jobId, ok, message, discoveryResult)
          if (ok) {
            stateStore.lastJobOk = TimeUtils.utcNowIso()
          } else {
            stateStore.lastJobError = TimeUtils.utcNowIso()
          }
        }

        "employee_roster_sync",
        "capture_fingerprint_signature",
        "biometric_pull" -> {
          // These types always produce a failed result with a fixed detail message. No device is
          // contacted.
          sendUnsupportedBiometricJob(
            api = api,
            cfg = cfg,
            jobId = jobId,
            stateStore = stateStore,
            jobLabel = jobType,
            detail = when (jobType) {
              "employee_roster_sync" -> "Este build Android no integra aún el SDK/protocolo biométrico ZK para sincronización de usuarios."
              "capture_fingerprint_signature" -> "Este build Android no integra aún captura biométrica/firma por protocolo ZK."
              else -> "Este build Android detecta y reporta biométricos LAN, pero no integra todavía el pull de asistencias por protocolo ZK."
            }
          )
        }

        // Health/status job: report the agent status.
        "status", "agent_status" -> {
          // Answers with a status snapshot attached as result data.
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            "OK",
            buildAgentStatus(cfg, selStore, stateStore)
          )
          stateStore.lastJobOk = TimeUtils.utcNowIso()
        }

        // Profile update job: apply it and ACK.
        "profiles",
        "profile_update",
        "device_profiles",
        "profiles_update" -> {
          // The job is acknowledged as successful even when nothing changed.
          val changed = profileMgr.maybeUpdateFromPayload(payload, "job_profile_update:$jobId")
          if (changed) {
            listenerMgr.reconcile(cfg)
          }
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            "Profiles updated"
          )
          stateStore.lastJobOk = TimeUtils.utcNowIso()
        }

        // Profile sync job: like a profile update, but reports a no-op when nothing changed.
        "profile_sync", "profiles_sync" -> {
          // Same as a profile update, except that the message reports a no-op when nothing
          // changed. The job is still acknowledged as successful.
          val changed = profileMgr.maybeUpdateFromPayload(payload, "job_profile_sync:$jobId")
          if (changed) {
            listenerMgr.reconcile(cfg)
          }
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            if (changed) "Profiles updated" else "No-op (profile_sync without supported action)"
          )
          stateStore.lastJobOk = TimeUtils.utcNowIso()
        }

        "print", "text" -> {
          // Only enabled devices can be targets. When no candidate matches, resolveTargetDevice
          // falls back to the single printer-capable device, if there is exactly one.
          val candidates = candidateDeviceIds(jobObj, payload)
          val device = resolveTargetDevice(candidates, enabledIds, selectedById, manualById)
          if (device == null) {
            sendJobResultReliable(api, cfg, jobId, false, "No se pudo resolver la impresora/dispositivo del job")
            stateStore.lastJobError = TimeUtils.utcNowIso()
            continue
          }
          val payloadProfile = profileMgr.getProfileForIdentifiers((candidates + device.localId).distinct())
          val payloadSection = profileMgr.getPrintProfileSection(payloadProfile)
          // Encoding precedence: the profile's encoding key, then its print_encoding key, then the
          // configuration's printEncoding.
          val encoding = firstNonBlank(
            payloadSection?.optString("encoding", "")?.trim() ?: "",
            payloadSection?.optString("print_encoding", "")?.trim() ?: ""
          ).ifBlank { cfg.printEncoding }
          val renderMode = (payloadSection?.optString("render_mode", "")?.trim() ?: "").ifBlank { "auto" }
          // First positive width among the supported profile keys.
          val widthChars = listOf("receipt_width_chars", "paper_width_chars", "width_chars", "columns", "cols")
            .firstNotNullOfOrNull { key -> (payloadSection?.optInt(key, 0) ?: 0).takeIf { it > 0 } }
          // The elapsed time covers preparation, rendering and the write together.
          val printStartedAt = System.currentTimeMillis()
          var printMinilogJson: JSONObject? = null
          try {
            // Preparation throws when the job has no content. The catch below reports that as a
            // print error with no minilog.
            val prepared = preparePrintBytesForDevice(device, jobObj, payload, payloadSection, encoding, renderMode, widthChars)
            val finalBytes = PrintUtils.applyPrintProfileBytes(prepared.bytes, payloadSection)
            val writeOpts = resolvePrintWriteOptions(payloadSection)
            // The minilog is built before the write so a print failure still reports it. It stays
            // null if preparation throws. finalBytes is the size after the profile bytes have been
            // applied.
            printMinilogJson = buildPrintMinilog(
              device = device,
              prepared = prepared,
              finalBytes = finalBytes.size,
              writeOptions = writeOpts
            )
            // Uses the profile-driven chunk sizes and delays resolved above.
            DevicePrinter.print(device, finalBytes, options = writeOpts)
            printMinilogJson.put("elapsed_ms", System.currentTimeMillis() - printStartedAt)
            sendJobResultReliable(api, cfg, jobId, true, "Printed", minilog = printMinilogJson)
            stateStore.lastError = ""
            stateStore.lastJobOk = TimeUtils.utcNowIso()
          } catch (e: Exception) {
            // printMinilogJson is still null when preparation or option resolution threw, so these
            // puts are skipped.
            printMinilogJson?.put("elapsed_ms", System.currentTimeMillis() - printStartedAt)
            printMinilogJson?.put("error", e.message ?: e.toString())
            sendJobResultReliable(api, cfg, jobId, false, "Print error: ${e.message}", minilog = printMinilogJson)
            stateStore.lastError = "Print error: ${e.message}"
            stateStore.lastJobError = TimeUtils.utcNowIso()
          }
        }

        else -> {
          // Unknown types are acknowledged as successful no-ops, so the server gets an answer
          // rather than a retry.
          sendJobResultReliable(api, cfg, jobId, true, "No-op (unsupported job type: $jobType)")
          stateStore.lastJobOk = TimeUtils.utcNowIso()
        }
      }
      } catch (e: Exception) {
        // Blindaje por job: se reporta la falla y el agente sigue con el resto
        // de los jobs del batch.
        sendJobResultReliable(api, cfg, jobId, false, "Job error: ${e.message}")
        // lastError and lastJobError record the failure for the status snapshot and for other
        // readers of StateStore.
        stateStore.lastError = "Job error: ${e.message}"
        stateStore.lastJobError = TimeUtils.utcNowIso()
      }
    }
  }

    /**
     * Builds the result parameters with the current execution id. It marks the journal finished
     * before posting, so the journal holds the outcome even if the post fails. A failed post is
     * queued in the outbox, to be sent again by flushJobResultOutbox.
     */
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
        // journalJobKey is cleared after use, so only the first result sent for a journaled job
        // updates its entry.
        journalJobKey?.let {
            try { jobJournal.markFinished(it, ok, message, params) } catch (ignored: Exception) {}
            journalJobKey = null
        }
        try {
            api.postRaw("/hw_agent/job_result", params)
        } catch (e: Exception) {
            // Si falla el envío, el resultado queda guardado en el outbox.
            jobOutbox.enqueue("/hw_agent/job_result", params)
            // An authorization failure on the post also starts the shared backoff, which pauses
            // both loops.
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
        // Returns false, leaving normal error handling to the caller, when the exception carries
        // no authorization info. The backoff is clamped: 5 s becomes 30 s, 1000 s becomes 600 s,
        // and 0 or a negative value gives 60 s.
        val auth = unauthorizedOf(e) ?: return false
        val backoff = if (auth.backoffSec > 0) auth.backoffSec.coerceIn(30, 600) else 60
        authBlockedUntilMs = System.currentTimeMillis() + backoff * 1000L
        heartbeatConnected.set(false)
        // Credentials are cleared only when the server's response asks for it. The next pass of
        // runLoop then finds no credentials and stops the service.
        if (auth.dropCredentials) ConfigStore(applicationContext).clearCredentials()
        val msg = "El servidor no reconoce este agente (${auth.code}). " +
            "Las credenciales se conservan; si el equipo se dio de baja, regístrelo otra vez en Conexión. " +
            "Nuevo intento en $backoff s."
        stateStore.authProblem = msg
        stateStore.lastError = "$operation: $msg"
        // updateNotification skips this if the same text is already shown or the service is
        // stopping.
        updateNotification("Sin autorización en el servidor: registre el agente otra vez")
        return true
    }

    /**
     * Sends a failed result that carries a small JSON object naming the job type and the detail.
     * It also records the failure in StateStore.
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
        stateStore.lastError = "$jobLabel no soportado en este build Android"
        stateStore.lastJobError = TimeUtils.utcNowIso()
    }

    /**
     * Starts from the enabled devices whose type is biometric. A network scan is added only when
     * the payload forces it or no such device is enabled.
     */
    private suspend fun handleDeviceDiscoveryJob(
        selStore: SelectionStore,
        payload: JSONObject,
    ): JSONObject {
        val discovered = buildSelectedDevicesForUpload(selStore)
            .map { NetworkScanner.normalizeDevice(it) }
            .filter { it.type.equals("biometric", ignoreCase = true) }
            .toMutableList()
        val errors = JSONArray()
        // Either force or force_probe triggers a scan even when biometric devices are already
        // enabled.
        val force = payload.optBoolean("force", false) || payload.optBoolean("force_probe", false)
        if (force || discovered.isEmpty()) {
            try {
                // A scan failure is recorded in the errors array instead of being thrown, so the
                // job still reports any devices already known.
                val scanned = NetworkScanner.discoverBiometricDevices(applicationContext, 700, 64, 1024)
                discovered.addAll(scanned)
            } catch (e: Exception) {
                errors.put(JSONObject().put("error", e.message ?: e.toString()))
            }
        }
        // Scanned and known devices are normalized again and deduplicated by localId, keeping the
        // first occurrence. Enabled devices come before scanned ones.
        val devices = discovered
            .map { NetworkScanner.normalizeDevice(it) }
            .distinctBy { it.localId }
        val deviceArray = JSONArray()
        devices.forEach { deviceArray.put(it.toJson()) }
        return JSONObject()
            .put("ok", devices.isNotEmpty())
            .put("message", "Descubrimiento biométrico completado: ${devices.size} dispositivo(s)")
            .put("devices", deviceArray)
            .put("errors", errors)
            .put("source", "android_device_discovery")
    }

    /**
     * Builds the status snapshot sent by status jobs. It gathers the effective configuration, the
     * device selection, the persisted agent state, the profile and listener state, and the outbox
     * size.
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
            .put("service_running", stateStore.isServiceRunning)
            .put("connected", stateStore.isConnected)
            .put("last_error", stateStore.lastError)
            .put("last_heartbeat_ok", stateStore.lastHeartbeatOk)
            .put("last_devices_push_ok", stateStore.lastDevicesPushOk)
            .put("last_jobs_pull", stateStore.lastJobsPull)
            .put("last_job_ok", stateStore.lastJobOk)
            .put("last_job_error", stateStore.lastJobError)

        // Profile count and local ids come from the same snapshot, so they stay consistent with
        // each other.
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
     * Content precedence: base64 file_data or data, with payload keys before envelope keys; then
     * an XML receipt; then plain text with two newlines appended. With none of these it throws,
     * and the print branch reports that as a print error.
     */
    private fun extractJobRawBytes(jobObj: JSONObject, payload: JSONObject): ByteArray {
        val fileDataB64 = firstNonBlank(
            payload.optText("file_data"),
            jobObj.optText("file_data"),
            payload.optText("data"),
            jobObj.optText("data"),
        )
        if (fileDataB64.isNotBlank()) {
            // A string that decodes to nothing falls through to the receipt and text keys. A
            // string that is not base64 comes back from b64DecodeMaybe as its UTF-8 bytes.
            val raw = b64DecodeMaybe(fileDataB64)
            if (raw.isNotEmpty()) return raw
        }

        val xml = firstNonBlank(
            payload.optText("receipt"),
            payload.optText("xml_receipt"),
            jobObj.optText("receipt"),
            jobObj.optText("xml_receipt"),
        )
        if (xml.isNotBlank()) {
            return xml.toByteArray(Charsets.UTF_8)
        }

        val text = firstNonBlank(
            payload.optText("text"),
            payload.optText("receipt_text"),
            jobObj.optText("text"),
            jobObj.optText("receipt_text"),
        )
        if (text.isBlank()) {
            throw IllegalArgumentException("Job sin contenido (file_data/text/receipt)")
        }
        // "Hello" becomes the bytes of "Hello\n\n".
        return (text + "\n\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * For each key the payload comes before the envelope, and keys are tried in a fixed order from
     * device_local_id through proxy_ip. Duplicates are removed keeping the first, so the order
     * sets matching priority in resolveTargetDevice.
     */
    private fun candidateDeviceIds(jobObj: JSONObject, payload: JSONObject): List<String> {
        val out = mutableListOf<String>()

        fun add(v: String?) {
            val x = v?.trim().orEmpty()
            if (x.isNotEmpty()) out.add(x)
        }

        add(payload.optStringOrNull("device_local_id"))
        add(jobObj.optStringOrNull("device_local_id"))

        add(payload.optStringOrNull("printer_name"))
        add(jobObj.optStringOrNull("printer_name"))

        add(payload.optStringOrNull("printer"))
        add(jobObj.optStringOrNull("printer"))

        add(payload.optStringOrNull("device_name"))
        add(jobObj.optStringOrNull("device_name"))

        add(payload.optStringOrNull("proxy"))
        add(jobObj.optStringOrNull("proxy"))

        add(payload.optStringOrNull("proxy_ip"))
        add(jobObj.optStringOrNull("proxy_ip"))

        return out.distinct()
    }

    // Print-preparation helpers of AgentForegroundService: choosing raster sizes and write timings
    // from a printer profile, building the print log entry, and matching enabled devices against
    // candidate identifiers.
    private fun preparePrintBytesForDevice(
        device: DeviceInfo,
        jobObj: JSONObject,
        payload: JSONObject,
        printProfile: JSONObject?,
        printerEncoding: String?,
        renderMode: String?,
        receiptWidthCharsOverride: Int?
    ): PreparedPrintBytes {
        // Throws when the job has no content. The print branch's catch turns that into a failed
        // result.
        val raw = extractJobRawBytes(jobObj, payload)
        val mimetype = firstNonBlank(
            payload.optText("mimetype"),
            payload.optText("mime"),
            jobObj.optText("mimetype"),
            jobObj.optText("mime")
        )
        val filename = firstNonBlank(
            payload.optText("file_name"),
            payload.optText("filename"),
            jobObj.optText("file_name"),
            jobObj.optText("filename")
        )

        // Raster rendering is attempted only for devices that accept raw bytes. Other devices
        // always take the text path at the end.
        if (DevicePrinter.canPrintRaw(device)) {
            val rasterWidthDots = resolveRasterWidthDots(printProfile, receiptWidthCharsOverride)
            val rasterThreshold = resolveRasterThreshold(printProfile)
            val rasterBandRows = resolveRasterBandRows(printProfile)
            val pdfTileHeightDots = resolvePdfTileHeightDots(printProfile)

            // The PDF check comes before the image check, and both use the content as well as the
            // mimetype and file name.
            if (EscPosRasterRenderer.looksLikePdf(raw, mimetype, filename)) {
                val rendered = EscPosRasterRenderer.renderPdfToEscPos(
                    context = applicationContext,
                    pdfBytes = raw,
                    maxWidthDots = rasterWidthDots,
                    threshold = rasterThreshold,
                    bandHeightDots = rasterBandRows,
                    pdfTileHeightDots = pdfTileHeightDots
                )
                return PreparedPrintBytes(
                    bytes = rendered,
                    inputBytes = raw.size,
                    sourceKind = "pdf_escpos_raster",
                    rasterWidthDots = rasterWidthDots,
                    rasterThreshold = rasterThreshold,
                    rasterBandRows = rasterBandRows,
                    pdfTileHeightDots = pdfTileHeightDots
                )
            }

            if (EscPosRasterRenderer.looksLikeImage(raw, mimetype, filename)) {
                val rendered = EscPosRasterRenderer.renderImageToEscPos(
                    imageBytes = raw,
                    maxWidthDots = rasterWidthDots,
                    threshold = rasterThreshold,
                    bandHeightDots = rasterBandRows
                )
                return PreparedPrintBytes(
                    bytes = rendered,
                    inputBytes = raw.size,
                    sourceKind = "image_escpos_raster",
                    rasterWidthDots = rasterWidthDots,
                    rasterThreshold = rasterThreshold,
                    rasterBandRows = rasterBandRows
                )
            }
        }

        // Used for raw or text content, and for any content when the device cannot print raw. No
        // raster fields are set on this path.
        return PreparedPrintBytes(
            bytes = PrintUtils.preparePrintBytes(raw, payload, printerEncoding, renderMode, receiptWidthCharsOverride),
            inputBytes = raw.size,
            sourceKind = "raw_or_text"
        )
    }

    /**
     * The first positive width key is clamped to 128..832, so 1000 becomes 832 and 100 becomes
     * 128. Failing that, paper width in mm decides. Failing that, a receipt of at most 32
     * characters gives 384 dots. A missing character width counts as 48, which gives 576.
     */
    private fun resolveRasterWidthDots(printProfile: JSONObject?, receiptWidthCharsOverride: Int?): Int {
        listOf(
            "escpos_printer_width_px",
            "printer_width_px",
            "physical_width_px",
            "escpos_pdf_width_px",
            "raster_width_dots",
            "image_width_dots",
            "max_width_dots",
            "paper_width_dots"
        ).forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) return value.coerceIn(128, MAX_RASTER_WIDTH_DOTS)
        }

        // When paper_width_mm is present its value is used even if it is zero or invalid, and
        // target_paper_width_mm is then not consulted.
        val paperWidthMm = optIntAny(
            if (printProfile?.has("paper_width_mm") == true) printProfile.opt("paper_width_mm")
            else printProfile?.opt("target_paper_width_mm"),
            0
        )
        if (paperWidthMm > 0) {
            // 58 mm gives 384 dots, 80 mm gives 576, 110 mm gives 832, and 150 mm falls back to
            // 576.
            return when {
                paperWidthMm <= 60 -> 384
                paperWidthMm <= 90 -> DEFAULT_RASTER_WIDTH_DOTS
                paperWidthMm <= 120 -> MAX_RASTER_WIDTH_DOTS
                else -> DEFAULT_RASTER_WIDTH_DOTS
            }
        }

        return if ((receiptWidthCharsOverride ?: 48) <= 32) 384 else DEFAULT_RASTER_WIDTH_DOTS
    }

    /**
     * Keys are tried in order. Zero, negative and unparseable values are skipped, and the first
     * positive value is clamped to 32..240.
     */
    private fun resolveRasterThreshold(printProfile: JSONObject?): Int {
        listOf("escpos_threshold", "image_threshold", "raster_threshold", "bitmap_threshold").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) return value.coerceIn(32, 240)
        }
        return DEFAULT_RASTER_THRESHOLD
    }

    /**
     * The first positive value is clamped to 24..2048. In fast mode it is also raised to at least
     * 192, so 64 becomes 192 in fast mode and stays 64 in safe mode. With no key set, 192 is
     * returned in either mode.
     */
    private fun resolveRasterBandRows(printProfile: JSONObject?): Int {
        val fastMode = isFastPrintStream(printProfile)
        listOf("escpos_band_rows", "raster_band_rows", "image_band_rows", "band_rows").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) {
                val safeValue = value.coerceIn(24, 2048)
                return if (fastMode) safeValue.coerceAtLeast(DEFAULT_RASTER_BAND_ROWS) else safeValue
            }
        }
        return DEFAULT_RASTER_BAND_ROWS
    }

    /**
     * The first positive value is clamped to 512..8192, so 100 becomes 512. Only the PDF path uses
     * it.
     */
    private fun resolvePdfTileHeightDots(printProfile: JSONObject?): Int {
        listOf("escpos_pdf_tile_height_dots", "pdf_tile_height_dots", "raster_tile_height_dots").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) return value.coerceIn(512, 8192)
        }
        return DEFAULT_PDF_TILE_HEIGHT_DOTS
    }

    /**
     * Defaults depend on the stream mode. Fast mode gives 32768-byte chunks, 4096-byte Bluetooth
     * chunks, no chunk delay, at most 100 ms final delay and no flush per chunk. Safe mode gives
     * 4096, 1024, 8 ms, 180 ms and flushing. In fast mode the floors below override smaller
     * profile values, so 8192 becomes 32768.
     */
    private fun resolvePrintWriteOptions(printProfile: JSONObject?): DevicePrinter.PrintWriteOptions {
        val fastMode = isFastPrintStream(printProfile)
        val defaultUsbChunk = if (fastMode) 32 * 1024 else 4096
        val defaultBtChunk = if (fastMode) 4 * 1024 else 1024
        val defaultChunkDelay = if (fastMode) 0 else 8
        val defaultFinalDelay = if (fastMode) 0 else 180

        // resolveIntFromKeys stops at the first key that is present and non-null, so an
        // unparseable value there yields the default before the clamp.
        var chunkBytes = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_write_chunk_bytes",
                "escpos_spool_chunk_bytes",
                "raster_write_chunk_bytes",
                "write_chunk_bytes"
            ),
            defaultUsbChunk
        ).coerceIn(512, 1024 * 1024)
        if (fastMode) chunkBytes = chunkBytes.coerceAtLeast(32 * 1024)

        var bluetoothChunkBytes = resolveIntFromKeys(
            printProfile,
            listOf("bluetooth_write_chunk_bytes", "bt_write_chunk_bytes", "escpos_bluetooth_chunk_bytes"),
            defaultBtChunk
        ).coerceIn(512, 1024 * 1024)
        if (fastMode) bluetoothChunkBytes = bluetoothChunkBytes.coerceAtLeast(4 * 1024)

        var chunkDelayMs = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_chunk_delay_ms",
                "escpos_band_delay_ms",
                "raster_chunk_delay_ms",
                "spool_chunk_delay_ms",
                "bluetooth_chunk_delay_ms"
            ),
            defaultChunkDelay
        ).coerceIn(0, 2000)
        // Fast mode ignores any configured chunk delay.
        if (fastMode) chunkDelayMs = 0

        var finalDelayMs = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_final_delay_ms",
                "escpos_after_suffix_delay_ms",
                "raster_final_delay_ms",
                "spool_final_delay_ms",
                "bluetooth_final_delay_ms"
            ),
            defaultFinalDelay
        ).coerceIn(0, 30000)
        // Fast mode caps the final delay, so 500 ms becomes 100 ms.
        if (fastMode) finalDelayMs = finalDelayMs.coerceAtMost(100)

        // Flushing after each chunk defaults on in safe mode and off in fast mode, and any of
        // these keys can override it.
        val flushEveryChunk = resolveBoolFromKeys(
            printProfile,
            listOf("bluetooth_flush_every_chunk", "escpos_flush_every_chunk", "flush_every_chunk"),
            !fastMode
        )

        return DevicePrinter.PrintWriteOptions(
            tcpChunkBytes = chunkBytes,
            bluetoothChunkBytes = bluetoothChunkBytes,
            chunkDelayMs = chunkDelayMs.toLong(),
            finalDelayMs = finalDelayMs.toLong(),
            flushEveryChunk = flushEveryChunk
        )
    }

    /**
     * Records how the job was prepared and written. org.json drops a key whose value is null, so
     * the raster fields appear only on the raster paths, and pdf_tile_height_dots only for PDFs.
     */
    private fun buildPrintMinilog(
        device: DeviceInfo,
        prepared: PreparedPrintBytes,
        finalBytes: Int,
        writeOptions: DevicePrinter.PrintWriteOptions
    ): JSONObject = JSONObject()
        .put("device_local_id", device.localId)
        .put("device_type", device.type)
        .put("interface", device.iface ?: "")
        .put("source_kind", prepared.sourceKind)
        .put("input_bytes", prepared.inputBytes)
        .put("output_bytes", finalBytes)
        .put("raw_print_supported", DevicePrinter.canPrintRaw(device))
        .put("raster_width_dots", prepared.rasterWidthDots)
        .put("raster_threshold", prepared.rasterThreshold)
        .put("raster_band_rows", prepared.rasterBandRows)
        .put("pdf_tile_height_dots", prepared.pdfTileHeightDots)
        .put("write_chunk_bytes", writeOptions.chunkBytesFor(device))
        .put("chunk_delay_ms", writeOptions.chunkDelayMs)
        .put("final_delay_ms", writeOptions.finalDelayMs)
        .put("flush_every_chunk", writeOptions.flushEveryChunk)

    /**
     * A missing profile means fast mode. Any safe-stream key holding a true value forces safe
     * mode. Otherwise the first fast-mode key that is present decides, and a null value there
     * counts as true. With neither kind of key, fast mode applies.
     */
    private fun isFastPrintStream(printProfile: JSONObject?): Boolean {
        if (printProfile == null) return true
        listOf(
            "escpos_safe_stream_mode",
            "escpos_conservative_stream",
            "escpos_force_flow_control",
            "raster_safe_stream_mode",
            "spool_safe_stream_mode"
        ).forEach { key ->
            if (printProfile.has(key) && optBoolAny(printProfile.opt(key), false)) return false
        }
        listOf("escpos_fast_mode", "escpos_fast_stream", "raster_fast_mode", "spool_fast_mode").forEach { key ->
            if (printProfile.has(key)) return optBoolAny(printProfile.opt(key), true)
        }
        return true
    }

    /**
     * Returns the parsed value of the first key that is present and non-null, without checking
     * later keys. If write_chunk_bytes is "abc" and the earlier keys are absent, the fallback is
     * returned.
     */
    private fun resolveIntFromKeys(printProfile: JSONObject?, keys: List<String>, fallback: Int): Int {
        if (printProfile == null) return fallback
        for (key in keys) {
            if (printProfile.has(key) && !printProfile.isNull(key)) return optIntAny(printProfile.opt(key), fallback)
        }
        return fallback
    }

    /**
     * Same first-present rule as resolveIntFromKeys, with values read by optBoolAny.
     */
    private fun resolveBoolFromKeys(printProfile: JSONObject?, keys: List<String>, fallback: Boolean): Boolean {
        if (printProfile == null) return fallback
        for (key in keys) {
            if (printProfile.has(key) && !printProfile.isNull(key)) return optBoolAny(printProfile.opt(key), fallback)
        }
        return fallback
    }

    /**
     * Accepts any JSON scalar. 2.9 gives 2, true gives 1, and " 12 " gives 12, but "12.5" gives
     * the fallback because it is not an integer string.
     */
    private fun optIntAny(value: Any?, fallback: Int): Int =
        when (value) {
            null, JSONObject.NULL -> fallback
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Number -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull() ?: fallback
            else -> fallback
        }

    /**
     * Numbers are truncated before the test, so 0.5 counts as false. Spanish "si" and "sí" are
     * accepted alongside the English forms, and unrecognized strings give the fallback.
     */
    private fun optBoolAny(value: Any?, fallback: Boolean): Boolean =
        when (value) {
            null, JSONObject.NULL -> fallback
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes", "si", "sí", "on", "y" -> true
                "0", "false", "no", "off", "n" -> false
                else -> fallback
            }
            else -> fallback
        }

    /**
     * Builds the enabled devices the same way as the device upload. Each candidate is compared in
     * order against every device's aliases, so the earliest candidate that matches anything
     * decides the target.
     */
    private fun resolveTargetDevice(
        candidates: List<String>,
        enabled: Collection<String>,
        selectedSnapshotMap: Map<String, DeviceInfo>,
        manualMap: Map<String, DeviceInfo>
    ): DeviceInfo? {
        val enabledDevices = enabled.map { localId ->
            selectedSnapshotMap[localId] ?: manualMap[localId] ?: deviceFromLocalId(localId)
        }.map(NetworkScanner::normalizeDevice).distinctBy { it.localId }

        // With no enabled devices nothing can match, and the fallback below has nothing to choose
        // from.
        if (enabledDevices.isEmpty()) return null

        val normalizedCandidates = candidates
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .map(::normalizeIdentifier)

        for (candidate in normalizedCandidates) {
            enabledDevices.firstOrNull { candidate in deviceAliases(it) }?.let { return it }
        }

        // No explicit match: fall back to the only printer-capable device, if there is exactly one.
        val printableDevices = enabledDevices.filter { it.type.equals("printer", true) || DevicePrinter.canPrintRaw(it) }
        // The fallback applies only when exactly one device is printer-typed or raw-capable. With
        // two or more such devices and no match, the job fails as unresolved.
        if (printableDevices.size == 1) return printableDevices.first()
        return null
    }

    /**
     * Collects the trimmed, lower-cased forms of the device's id, name, endpoint and interface,
     * plus capability address fields. When parseHostPort yields both a host and a port, it also
     * adds "host:port" and its IP: and ZKLAN: forms. Because the interface is an alias, a
     * candidate equal to an interface value matches the first enabled device with that interface.
     */
    private fun deviceAliases(device: DeviceInfo): Set<String> = linkedSetOf<String>().apply {
        fun add(value: String?) {
            val normalized = normalizeIdentifier(value)
            if (normalized.isNotEmpty()) this.add(normalized)
        }

        add(device.localId)
        add(device.name)
        add(device.ipPort)
        add(device.iface)

        val parsed = NetworkScanner.parseHostPort(device.localId, device.ipPort)
        val host = parsed?.first
        val port = parsed?.second
        add(host)
        if (!host.isNullOrBlank() && port != null) {
            add("$host:$port")
            add("IP:$host:$port")
            add("ZKLAN:$host:$port")
        }

        val caps = device.capabilities
        add(caps["ip"]?.toString())
        add(caps["host"]?.toString())
        add(caps["address"]?.toString())
        add(caps["ip_port"]?.toString())
    }

    /**
     * Null becomes "", and callers skip empty results.
     */
    private fun normalizeIdentifier(value: String?): String =
        value?.trim()?.lowercase().orEmpty()

    /**
     * Makes three passes: an exact, case-sensitive match on an enabled id; a bare IPv4 address
     * matched to an enabled id that is equal or carries the IP: or ZKLAN: prefix; and an "ip:port"
     * form matched the same way. If all fail it returns the first candidate even when that id is
     * not enabled, and null only for an empty list.
     */
    private fun pickEnabledLocalId(candidates: List<String>, enabled: Collection<String>): String? {
        for (id in candidates) {
            val key = id.trim()
            if (key.isEmpty()) continue
            if (enabled.contains(key)) return key
        }

        val ipRegex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        for (id in candidates) {
            val key = id.trim()
            if (!ipRegex.matches(key)) continue
            val hit = enabled.firstOrNull { itKey ->
                itKey.equals(key, ignoreCase = true) ||
                        itKey.startsWith("IP:$key:", ignoreCase = true) ||
                        itKey.startsWith("ZKLAN:$key:", ignoreCase = true)
            }
            if (hit != null) return hit
        }

        for (id in candidates) {
            val key = id.trim()
            val parts = key.split(":")
            if (parts.size != 2) continue
            if (!ipRegex.matches(parts[0])) continue
            val ip = parts[0]
            val port = parts[1]
            val hit = enabled.firstOrNull { itKey ->
                itKey.equals(key, ignoreCase = true) ||
                        itKey.equals("IP:$ip:$port", ignoreCase = true) ||
                        itKey.equals("ZKLAN:$ip:$port", ignoreCase = true)
            }
            if (hit != null) return hit
        }

        return candidates.firstOrNull()
    }

    /**
     * Precedence: an explicit hex key; then the command name, used directly if it looks like hex;
     * then the profile's commands map; then a few built-in names. Invalid hex at any of these
     * steps returns null instead of trying the next one.
     */
    private fun resolveCommandBytes(payload: JSONObject, printProfile: JSONObject?): ByteArray? {
        val hexFirst = firstNonBlank(
            payload.optString("command_hex", ""),
            payload.optString("bytes_hex", ""),
            payload.optString("hex", ""),
        )
        if (hexFirst.isNotBlank()) {
            return try {
                PrintUtils.hexToBytes(hexFirst)
            } catch (_: Exception) {
                null
            }
        }

        val cmd = firstNonBlank(
            payload.optString("command", ""),
            payload.optString("name", ""),
            payload.optString("cmd", ""),
        ).trim()
        if (cmd.isBlank()) return null

        if (PrintUtils.isLikelyHexString(cmd)) {
            return try {
                PrintUtils.hexToBytes(cmd)
            } catch (_: Exception) {
                null
            }
        }

        // The map lookup uses the command string exactly as written, while the built-in names
        // below are matched case-insensitively.
        val commands = printProfile?.optJSONObject("commands")
        val mapped = commands?.opt(cmd)
        if (mapped is String && mapped.isNotBlank() && PrintUtils.isLikelyHexString(mapped)) {
            return try {
                PrintUtils.hexToBytes(mapped)
            } catch (_: Exception) {
                null
            }
        }
        if (mapped is JSONObject) {
            val mappedHex = firstNonBlank(
                mapped.optString("hex", ""),
                mapped.optString("bytes_hex", ""),
            )
            if (mappedHex.isNotBlank() && PrintUtils.isLikelyHexString(mappedHex)) {
                return try {
                    PrintUtils.hexToBytes(mappedHex)
                } catch (_: Exception) {
                    null
                }
            }
        }

        // Built-in sequences are used only when the profile gave no usable mapping for the name.
        return when (cmd.lowercase(Locale.ROOT)) {
            "open_drawer", "drawer", "cash_drawer" -> PrintUtils.hexToBytes("1B700019FA")
            "cut", "cut_full", "full_cut" -> PrintUtils.hexToBytes("1D564100")
            "cut_partial", "partial_cut" -> PrintUtils.hexToBytes("1D564200")
            else -> null
        }
    }

    /**
     * Returns the first non-blank value untrimmed, or "" when every value is blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value ->
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun deviceFromLocalId(localId: String): DeviceInfo {
        return when {
            localId.startsWith("ZKLAN:", ignoreCase = true) -> {
                val raw = localId.removePrefix("ZKLAN:").trim()
                val host = raw.substringBeforeLast(":", raw)
                val port = raw.substringAfterLast(":", "").toIntOrNull() ?: 4370
                NetworkScanner.buildBiometricDevice(host, port, localId)
            }
            localId.startsWith("IP:", ignoreCase = true) -> {
                val raw = localId.removePrefix("IP:").trim()
                val endpoint = if (raw.contains(":")) raw else "$raw:9100"
                val host = endpoint.substringBeforeLast(":", endpoint)
                val port = endpoint.substringAfterLast(":", "").toIntOrNull() ?: 9100
                // An IP: id on a port that NetworkScanner treats as biometric becomes a biometric
                // device. Any other port becomes a TCP device.
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host, port, localId)
                } else {
                    NetworkScanner.buildTcpDevice(host, port, localId)
                }
            }
            // matches must cover the whole string, so only a bare IPv4 address with an optional
            // port qualifies. A missing port is passed to isBiometricPort as null, and the default
            // port then depends on the branch taken.
            localId.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?")) -> {
                val endpoint = localId.trim()
                val host = endpoint.substringBeforeLast(":", endpoint)
                val port = endpoint.substringAfterLast(":", "").toIntOrNull()
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host, port ?: 4370, localId)
                } else {
                    NetworkScanner.buildTcpDevice(host, port ?: 9100, localId)
                }
            }
            // The text after the prefix is used as the Bluetooth address and is also stored in
            // capabilities.
            localId.startsWith("BT:", ignoreCase = true) -> {
                val mac = localId.removePrefix("BT:")
                DeviceInfo(
                    localId = localId,
                    type = "printer",
                    name = "Bluetooth $mac",
                    iface = "bluetooth",
                    status = "paired",
                    capabilities = mapOf("connect" to "bluetooth", "address" to mac)
                )
            }
            else -> DeviceInfo(localId = localId, type = "unknown", name = localId, status = "unknown")
        }
    }

    /**
     * Strips a data: URL prefix and all whitespace, then pads to a multiple of 4; a 10-character
     * string, for example, gets two "=". It tries standard base64, then URL-safe. If both fail it
     * returns the original, untrimmed string as UTF-8 bytes.
     */
    private fun b64DecodeMaybe(value: String): ByteArray {
        val v = value.trim()
        if (v.isEmpty()) return ByteArray(0)

        // Accept data: URLs or plain base64 (standard or urlsafe).
        var s = v
        val comma = s.indexOf("base64,", ignoreCase = true)
        if (s.startsWith("data:", ignoreCase = true) && comma >= 0) {
            s = s.substring(comma + "base64,".length)
        }
        s = s.replace("\\s+".toRegex(), "")
        val pad = (4 - (s.length % 4)) % 4
        if (pad > 0) s += "=".repeat(pad)

        return try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (_: Exception) {
            try {
                Base64.decode(s, Base64.URL_SAFE)
            } catch (_: Exception) {
                // Last resort: treat as utf-8 text.
                value.toByteArray(Charsets.UTF_8)
            }
        }
    }

	/**
	 * Only string values count. Numbers, objects and JSON null all give "".
	 */
	private fun JSONObject.optText(key: String): String {
		val value = opt(key)
		return when (value) {
			is String -> value
			else -> ""
		}
	}

	/**
	 * Returns null when the key is absent, JSON null, or blank after trimming. Non-string values
	 * come back through optString's string conversion.
	 */
	private fun JSONObject.optStringOrNull(key: String): String? {
		if (!has(key) || isNull(key)) return null
		return optString(key, "").trim().ifBlank { null }
	}

	/**
	 * A string is parsed as JSON. If parsing fails, the string is kept under "_raw" so it is not
	 * lost. Any other type gives an empty object.
	 */
	private fun asJsonObject(value: Any?): JSONObject {
		return when (value) {
			is JSONObject -> value
			is String -> try { JSONObject(value) } catch (_: Exception) { JSONObject().put("_raw", value) }
			else -> JSONObject()
		}
	}

    /**
     * Tapping the notification opens the app's launcher activity. If the package has no launch
     * intent, the notification has no tap action. FLAG_IMMUTABLE meets the mutability requirement
     * of newer Android versions.
     */
    private fun buildNotification(text: String): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Skips repeats of the same text. While stopping it posts nothing, so a late loop update
     * cannot bring back a notification that stopForeground removed.
     */
    private fun updateNotification(text: String) {
        if (text == lastNotificationText || serviceStop.get()) return
        lastNotificationText = text
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Exception) {
            // Notification updates are cosmetic; failures are ignored.
        }
    }

    /**
     * Channels exist only from Android O on. Creating the same channel again is allowed.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.service_channel_description)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Passing true also removes the notification.
     */
    private fun stopForegroundCompat() {
        @Suppress("DEPRECATION")
        stopForeground(true)
    }

    private fun buildApiKey(cfg: AgentConfigData): String {
        return listOf(
            cfg.baseUrl.trim(),
            cfg.verifySsl.toString(),
            cfg.httpTimeoutSec.toString(),
            cfg.httpRetries.toString(),
            cfg.httpRetryBackoffSec.toString(),
        ).joinToString("|")
    }

    /**
     * The service cannot be bound; it is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Holds the bytes ready to send plus the values that buildPrintMinilog reports. The raster
     * fields are null on the raw_or_text path, and pdfTileHeightDots is set only for PDFs.
     */
    private data class PreparedPrintBytes(
        val bytes: ByteArray,
        val inputBytes: Int,
        val sourceKind: String,
        val rasterWidthDots: Int? = null,
        val rasterThreshold: Int? = null,
        val rasterBandRows: Int? = null,
        val pdfTileHeightDots: Int? = null,
    )
}
