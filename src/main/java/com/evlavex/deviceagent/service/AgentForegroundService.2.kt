package com.evlavex.deviceagent.service

import android.app.Service
import com.evlavex.deviceagent.compat.RuntimeTunables
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.deviceevent.DeviceEventDispatcher
import com.evlavex.deviceagent.deviceevent.ProfileListenerManager
import com.evlavex.deviceagent.net.OdooJsonRpcClient
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.util.TimeUtils
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class AgentForegroundService : Service() {

    @Volatile
    private var authBlockedUntilMs: Long = 0L

    private val heartbeatConnected = AtomicBoolean(false)
    private val pendingProfilesPull = AtomicBoolean(true)
    private val heartbeatPayloads = ConcurrentLinkedQueue<JSONObject>()
    private val serviceStop = AtomicBoolean(false)

    @Volatile
    private var runtimeTunables: RuntimeTunables = RuntimeTunables()

    private lateinit var deviceEventDispatcher: DeviceEventDispatcher
    private lateinit var listenerMgr: ProfileListenerManager
    private lateinit var profileMgr: DeviceProfileManager

    private val runId: String

    @Volatile
    private var currentCfg: AgentConfigData? = null

    // Main polling loop: reads the stored configuration, drains queued heartbeat payloads,
    // pushes devices, pulls profiles and jobs, and then waits before the next pass.
    private suspend fun runLoop(stateStore: StateStore) {
        val configStore = ConfigStore(applicationContext)
        val selectionStore = SelectionStore(applicationContext)

        var lastApiKey: String? = null
        var api: EvlavexApi? = null

        var nextDevicePushMs = 0L
        var nextProfilesPullMs = 0L
        var firstLoop = true

        try {
            while (!serviceStop.get()) {
                val cfgBase = configStore.load()
                if (!cfgBase.hasCredentials()) {
                    stateStore.setLastError("Falta configuración (agent_id/token). Deteniendo servicio.")
                    // Returning runs the finally block, which stops the service.
                    return
                }

                val nowMsPreLoop = System.currentTimeMillis()
                val blockedUntil = authBlockedUntilMs
                if (blockedUntil > nowMsPreLoop) {
                    // Sleep at most 5 s per wait so a stop request or a changed block time is
                    // noticed quickly; the continue also skips the end-of-pass delay.
                    val sleepMs = min(blockedUntil - nowMsPreLoop, 5_000L)
                    delay(sleepMs)
                    continue
                }

                val cfgEffective = runtimeTunables.apply(cfgBase)
                // Every pass reloads the stored config and replaces its runId with this service's
                // runId.
                var cfg = cfgEffective.copy(runId = runId)
                currentCfg = cfg

                if (firstLoop) {
                    // A failed first reconcile is ignored so the loop can still run; later
                    // reconciles happen only when profiles change.
                    try {
                        listenerMgr.reconcile(cfg)
                    } catch (_: Exception) {
                    }
                    firstLoop = false
                }

                val apiKey = buildApiKey(cfg)
                // Reuse the client until the key built from cfg changes, then build a new client
                // with the current settings.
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
                val activeApi = api

                val nowMs = System.currentTimeMillis()

                // Drenar heartbeats encolados (serial)
                while (true) {
                    // Handle all queued heartbeats before any network call; poll returns null once
                    // the queue is empty.
                    val payload = heartbeatPayloads.poll() ?: break
                    try {
                        val beforeProfiles = (profileMgr.getProfilesVersion() ?: "").trim()

                        val changedProfiles = profileMgr.maybeUpdateFromPayload(payload, "heartbeat")
                        if (changedProfiles) {
                            listenerMgr.reconcile(cfg)
                        }

                        val afterProfiles = payload.optString("profiles_version", "").trim().takeIf { it.isNotBlank() }
                        // Force a profiles pull whenever the payload carries a different non-blank
                        // version, even if maybeUpdateFromPayload reported no change. For example,
                        // stored "v3" and heartbeat "v4" set the flag.
                        if (afterProfiles != null && beforeProfiles != afterProfiles) {
                            pendingProfilesPull.set(true)
                        }
                    } catch (_: Exception) {
                    }
                }


                // ---------------- Devices ----------------
                if (nowMs >= nextDevicePushMs) {
                    try {
                        val devices = buildSelectedDevicesForUpload(selectionStore)
                        if (devices.isNotEmpty()) {
                            val res = activeApi.pushDevices(cfg, devices)
                            runtimeTunables = runtimeTunables.withResponse(res)
                            // Rebuild from cfgBase rather than cfg, so the tunables are applied
                            // once and not stacked on an already adjusted config.
                            cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                            currentCfg = cfg
                            val changedProfiles = profileMgr.maybeUpdateFromPayload(res, "devices")
                            if (changedProfiles) {
                                listenerMgr.reconcile(cfg)
                            }
                            stateStore.setLastDevicesPushOk(TimeUtils.utcNowIso())
                        }
                    } catch (e: Exception) {
                        val msg = e.message ?: e.toString()
                        if (handleUnauthorized(stateStore, "Push devices", e)) {
                            // Restart the pass without reaching the scheduling line below, so
                            // nextDevicePushMs is unchanged and the push is tried again on the
                            // next pass.
                            continue
                        }
                        stateStore.setLastError("Push devices error: $msg")
                    }
                    // The interval has a floor of 60 s and counts from nowMs, taken before the
                    // push. For example, devicePushIntervalSec 30 gives nowMs + 60,000.
                    nextDevicePushMs = nowMs + max(cfg.devicePushIntervalSec, 60) * 1000L
                }


                // ---------------- Profiles pull (perfiles remotos) ----------------
                if (cfg.profilesEnabled) {
                    if (pendingProfilesPull.get() || nowMs >= nextProfilesPullMs) {
                        try {
                            val selectedIds = selectionStore.loadEnabledIds().toList()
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
                            // Cleared even when no devices are selected; an exception leaves the
                            // flag set, so the pull is retried on the next pass.
                            pendingProfilesPull.set(false)
                        } catch (e: Exception) {
                            val msg = e.message ?: e.toString()
                            if (handleUnauthorized(stateStore, "Pull profiles", e)) {
                                continue
                            }
                            stateStore.setLastError("Pull profiles error: $msg")
                        }
                        nextProfilesPullMs = nowMs + max(cfg.profilesPullIntervalSec, 60) * 1000L
                    }
                }

                // ---------------- Pull jobs ----------------
                var nextDelayMs: Long
                try {
                    val dg = activeApi.pullJobsEnvelope(cfg, cfg.jobsPullLimit)
                    runtimeTunables = runtimeTunables.withResponse(dg)
                    cfg = runtimeTunables.apply(cfgBase).copy(runId = runId)
                    currentCfg = cfg
                    val jobs = dg.optJSONArray("jobs") ?: JSONArray()
                    stateStore.setLastJobsPull(TimeUtils.utcNowIso())

                    if (jobs.length() > 0) {
                        handleJobs(activeApi, cfg, jobs, selectionStore, stateStore)
                        // A non-empty batch may mean more jobs are waiting, so poll again after 1
                        // s instead of the normal interval.
                        nextDelayMs = 1_000L
                    } else {
                        // A floor of 1 s keeps a zero or negative interval from making a busy
                        // loop. For example, 0 gives 1,000 ms.
                        nextDelayMs = max(cfg.jobPollIntervalSec, 1) * 1000L
                    }
                } catch (e: Exception) {
                    val msg = e.message ?: e.toString()
                    if (handleUnauthorized(stateStore, "Pull jobs", e)) {
                        continue
                    }
                    stateStore.setLastError("Pull jobs error: $msg")
                    nextDelayMs = max(cfg.jobPollIntervalSec, 1) * 1000L
                }

                // ---------------- Device events ----------------
                if (heartbeatConnected.get()) {
                    // Drenar outbox de resultados de jobs
                    flushJobResultOutbox(activeApi)

                    // Outbox and event flushes run only while the heartbeat is connected;
                    // otherwise they wait for a later pass.
                    deviceEventDispatcher.flush(activeApi)
                }

                delay(nextDelayMs)
            }
        } finally {
            // Runs on return, cancellation or an exception. It marks the state as stopped, stops
            // the listeners and ends the service.
            stateStore.setServiceRunning(false)
            stateStore.setConnected(false)
            try {
                listenerMgr.stopAll()
            } catch (_: Exception) {
            }
            stopForegroundCompat()
            stopSelf()
        }
    }
}
