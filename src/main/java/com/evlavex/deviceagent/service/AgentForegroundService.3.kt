package com.evlavex.deviceagent.service

import android.app.Service
import com.evlavex.deviceagent.compat.RuntimeTunables
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.net.OdooJsonRpcClient
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.reliability.JobResultOutbox
import com.evlavex.deviceagent.scan.NetworkScanner
import com.evlavex.deviceagent.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import org.json.JSONObject

class AgentForegroundService : Service() {

  private val serviceStop = AtomicBoolean(false)

  /**
   * Fixed for the life of this service instance and sent with every heartbeat as 32 hex
   * characters.
   */
  private val runId: String = UUID.randomUUID().toString().replace("-", "")

  // Tunables dinámicos que el servidor ajusta en cada respuesta de heartbeat.
  @Volatile private var runtimeTunables: RuntimeTunables = RuntimeTunables()

  // Guardia 401/403: hasta este instante no se reintenta con la API key actual.
  @Volatile private var authBlockedUntilMs: Long = 0L

  private lateinit var jobOutbox: JobResultOutbox

  private val heartbeatConnected = AtomicBoolean(false)
  private val heartbeatPayloads = ConcurrentLinkedQueue<JSONObject>()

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
      if (blockMs > 0) {
        // Sleeps at most 5 s per pass so serviceStop and a new config are checked while blocked.
        delay(minOf(blockMs, 5000))
        continue
      }
      var cfg = runtimeTunables.apply(rawCfg).copy(runId = runId)
      val key = buildApiKey(cfg)
      // The client is rebuilt only when the key from buildApiKey changes, so the same client is
      // reused between iterations.
      if (api == null || lastKey != key) {
        api = EvlavexApi(OdooJsonRpcClient(cfg.baseUrl, cfg.verifySsl, cfg.httpTimeoutSec, cfg.httpRetries, cfg.httpRetryBackoffSec))
        lastKey = key
      }
      try {
        val payload = api.heartbeat(cfg)
        runtimeTunables = runtimeTunables.withResponse(payload)
        // Rebuilds cfg from the tunables the response just set, so the sleep below and
        // markHeartbeatOk already use the interval the server chose.
        cfg = runtimeTunables.apply(rawCfg).copy(runId = runId)
        heartbeatPayloads.add(payload)
        heartbeatConnected.set(true)
        stateStore.markHeartbeatOk(cfg.heartbeatIntervalSec)
        stateStore.setLastHeartbeatOk(TimeUtils.utcNowIso())
        updateNotification("Conectado · último contacto ${clock()}")
      } catch (e: Exception) {
        heartbeatConnected.set(false)
        stateStore.setConnected(false)
        // Errores de autorización: los gestiona handleUnauthorized y se vuelve a iterar sin esperar.
        if (handleUnauthorized(stateStore, "Heartbeat", e)) continue
        stateStore.setLastError("Heartbeat error: ${e.message ?: e}")
        updateNotification("Sin conexión con el servidor · reintentando")
      }
      // The server cannot push the period under 15 s: an interval of 5 gives a 15000 ms sleep.
      val baseInterval = cfg.heartbeatIntervalSec.coerceAtLeast(15)
      val sleepMs = (baseInterval * 1000L * 1)
      delay(sleepMs)
    }
  }

  private fun clock(): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

  /** Envía hasta 50 resultados pendientes de la outbox. */
  private fun flushJobResultOutbox(api: EvlavexApi) {
    try {
      jobOutbox.flush(50) { cfg, payload ->
        api.postDeviceJobResult(cfg, payload)
      }
    } catch (_: Exception) {
      // Los errores al enviar se ignoran.
    }
  }

  private fun buildSelectedDevicesForUpload(selStore: SelectionStore): List<DeviceInfo> {
    val enabled = selStore.loadEnabledIds()
    val manualById = selStore.loadManualDevices().associateBy { it.localId }
    val selectedById = selStore.loadSelectedDevicesSnapshot().associateBy { it.localId }
    val out = ArrayList<DeviceInfo>()
    for (id in enabled) {
      // Precedence is selected snapshot, then manual entry, then a device built from the id alone.
      val d = selectedById[id] ?: manualById[id] ?: deviceFromLocalId(id)
      out.add(NetworkScanner.normalizeDevice(d))
    }
    // Keeps the first device per localId, so the order of the enabled ids decides which one wins.
    return out.distinctBy { it.localId }
  }
}
