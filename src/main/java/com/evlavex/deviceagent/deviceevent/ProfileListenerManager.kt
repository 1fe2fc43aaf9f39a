/*
 * Turns the line-listener entries of device profiles into running listener threads, and keeps that
 * set in step with each new config. reconcile first builds a key-to-config map from a profile
 * snapshot outside the lock. Then, under the lock, it stops threads whose keys vanished and starts
 * threads for new keys. stopAll, snapshotListeners and listenersActiveCount read or clear the same
 * two maps under that lock. Each thread gets the shared service stop flag plus its own stop flag,
 * and hands its events to the dispatcher.
 */
package com.evlavex.deviceagent.deviceevent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.profile.DeviceProfileManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reconciles Bluetooth line listeners based on the latest Device Profiles.
 *
 * Supported kinds:
 * - bluetooth_line, bluetooth, bt_line, and any kind starting with "bt"
 * - serial_line, serial, serial-port, serial_line_reader
 */
class ProfileListenerManager(
  private val profileMgr: DeviceProfileManager,
  private val dispatcher: DeviceEventDispatcher,
  private val serviceStop: AtomicBoolean
) {
  private val lock = Any()
  /**
   * Running listeners and their per-listener stop flags, both keyed by "localId::listenerId"; the
   * two maps gain and lose the same keys, and every access here holds lock.
   */
  private val threads: MutableMap<String, BluetoothLineListener> = linkedMapOf()
  private val localStops: MutableMap<String, AtomicBoolean> = linkedMapOf()

  companion object {
    // Default SPP UUID
    val DEFAULT_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }

  fun reconcile(cfg: AgentConfigData) {
    if (!cfg.profilesEnabled) {
      stopAll()
      return
    }

    // Build desired listener set from profiles snapshot
    val desired = linkedMapOf<String, JSONObject>() // key -> {deviceLocalId, listenerId, cfg}
    val profiles = profileMgr.getProfilesSnapshot()

    for ((localId, prof) in profiles) {
      // A profile may carry its listeners under "listeners" or "listener", as one object or an
      // array; array items that are not objects are dropped.
      val rawListeners = when {
        prof.has("listeners") -> prof.opt("listeners")
        prof.has("listener") -> prof.opt("listener")
        else -> null
      }

      val listeners: List<JSONObject> = when (rawListeners) {
        is JSONObject -> listOf(rawListeners)
        is JSONArray -> {
          val out = ArrayList<JSONObject>()
          for (i in 0 until rawListeners.length()) {
            val o = rawListeners.opt(i)
            if (o is JSONObject) out.add(o)
          }
          out
        }
        else -> emptyList()
      }

      for ((idx, lc) in listeners.withIndex()) {
        // The kind comes from "kind", else "type"; a blank value counts as serial_line, and any
        // kind beginning with "bt" counts as Bluetooth.
        val kindRaw = lc.optString("kind", lc.optString("type", "")).trim().lowercase()
        val kind = kindRaw.ifBlank { "serial_line" }

        val isBt = (kind == "bluetooth_line" || kind == "bluetooth"
          || kind == "bt_line" || kind == "bt" || kind.startsWith("bt"))

        val isSerial = (kind == "serial_line" || kind == "serial"
          || kind == "serial-port" || kind == "serial_line_reader")

        if (isBt || isSerial) {
          // Without a usable listener_id or id, the id falls back to profile id and position, e.g.
          // profile "scale1" index 0 gives "scale1#0" and key "scale1::scale1#0".
          val lid = lc.optString("listener_id", lc.optString("id", "$localId#$idx")).trim().ifBlank { "$localId#$idx" }
          val key = "$localId::$lid"
          desired[key] = JSONObject()
            .put("device_local_id", localId)
            .put("listener_id", lid)
            .put("cfg", lc)
        }
      }
    }

    synchronized(lock) {
      val desiredKeys = desired.keys
      val currentKeys = threads.keys.toSet()

      // Stop removed
      for (k in currentKeys - desiredKeys) {
        // Keys no longer desired get their local flag raised and their thread asked to stop,
        // without waiting for it to end.
        localStops[k]?.set(true)
        threads[k]?.requestStop()
        threads.remove(k)
        localStops.remove(k)
      }

      // Start added
      for (k in desiredKeys - currentKeys) {
        // Only keys not already running start, so a running key keeps its thread and old settings
        // even if its config changed. A key skipped below via continue is not recorded, so the
        // next reconcile tries it again.
        val item = desired[k] ?: continue
        val deviceLocalId = item["device_local_id"]?.toString()?.trim().orEmpty()
        val listenerId = item["listener_id"]?.toString()?.trim().orEmpty()
        val lc = item["cfg"] as? JSONObject ?: continue

        // Both Bluetooth and serial kinds start a BluetoothLineListener; an entry whose address
        // does not resolve to six colon-separated hex pairs gets no listener.
        val address = extractBluetoothAddress(deviceLocalId, lc) ?: continue

        val uuidStr = lc.optString("uuid", "")
        // A missing or malformed uuid falls back to DEFAULT_SPP_UUID.
        val uuid = try {
          if (uuidStr.isNotBlank()) UUID.fromString(uuidStr) else DEFAULT_SPP_UUID
        } catch (_: Exception) {
          DEFAULT_SPP_UUID
        }

        val terminator = parseTerminatorBytes(lc.opt("terminator"))

        val decode = lc.optJSONObject("decode")
        val encoding = decode?.optString("encoding", "utf-8")?.trim().orEmpty().ifBlank { "utf-8" }
        val strip = lc.optBoolean("strip", true)
        val regex = lc.optString("regex", "").trim().takeIf { it.isNotBlank() }
        // value_group stays a number or a group name: 2 or "2" gives 2, "val" stays "val", and
        // blank or other types give null.
        val valueGroup = when (val vg = lc.opt("value_group")) {
          is Number -> vg.toInt()
          is String -> vg.trim().takeIf { it.isNotBlank() }?.toIntOrNull() ?: vg.trim().takeIf { it.isNotBlank() }
          else -> null
        }
        val eventType = lc.optString("event_type", lc.optString("name", "device_event")).trim().ifBlank { "device_event" }

        val extra = lc.optJSONObject("extras")
        val logEachEvent = lc.optBoolean("log_each_event", false)

        val localStop = AtomicBoolean(false)
        localStops[k] = localStop

        val t = BluetoothLineListener(
          deviceLocalId = deviceLocalId,
          listenerId = listenerId,
          address = address,
          uuid = uuid,
          terminator = terminator,
          decodeEncoding = encoding,
          strip = strip,
          regex = regex,
          valueGroup = valueGroup,
          eventType = eventType,
          extras = extra,
          logEachEvent = logEachEvent,
          enqueue = { ev -> dispatcher.enqueue(ev) },
          serviceStop = serviceStop,
          localStop = localStop
        )
        threads[k] = t
        // Daemon threads do not keep the process alive on their own.
        t.isDaemon = true
        t.start()
      }
    }
  }

  fun stopAll() {
    synchronized(lock) {
      for ((k, _) in threads) {
        localStops[k]?.set(true)
        // Failures from requestStop are swallowed, so one listener cannot keep the rest from being
        // stopped and the maps from being cleared.
        try { threads[k]?.requestStop() } catch (_: Exception) {}
      }
      threads.clear()
      localStops.clear()
    }
  }

  fun snapshotListeners(): JSONArray {
    val arr = JSONArray()
    synchronized(lock) {
      for ((k, t) in threads) {
        arr.put(
          JSONObject()
            .put("listener_id", t.listenerId)
            .put("device_local_id", t.deviceLocalId)
            .put("address", t.address)
            .put("uuid", t.uuid.toString())
            .put("alive", t.isAlive)
            .put("key", k)
        )
      }
    }
    return arr
  }

  fun listenersActiveCount(): Int {
    synchronized(lock) {
      return threads.values.count { it.isAlive }
    }
  }

  private fun extractBluetoothAddress(deviceLocalId: String, lc: JSONObject): String? {
    // The address is taken from address, then port, then device, then the profile id itself; a
    // "BT:" prefix is cut at the first colon, so "BT:AA:BB:CC:DD:EE:FF" becomes
    // "AA:BB:CC:DD:EE:FF".
    val addr = lc.optString("address", "").trim().ifBlank { lc.optString("port", "").trim() }.ifBlank { lc.optString("device", "").trim() }
    val cand = addr.ifBlank { deviceLocalId.trim() }

    // Accept formats: "BT:AA:BB:..." or "AA:BB:..."
    var normalized = if (cand.startsWith("BT:", ignoreCase = true)) cand.substringAfter(":").trim() else cand
    if (deviceLocalId.startsWith("BT:", ignoreCase = true) && normalized.equals(deviceLocalId, ignoreCase = true)) {
      normalized = deviceLocalId.substringAfter(":").trim()
    }

    val okFormat = normalized.matches(Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"))
    return if (okFormat) normalized else null
  }

  private fun parseTerminatorBytes(v: Any?): ByteArray? {
    if (v == null) return null
    if (v is String) {
      // Literal escape text from JSON becomes control characters, e.g. "\r\n" typed as four
      // characters becomes CR LF, then bytes 0x0D 0x0A. An empty result or a non-string value
      // means no terminator.
      val s = unescape(v)
      if (s.isEmpty()) return null
      // Use ISO-8859-1 => byte-for-byte mapping
      return s.toByteArray(charset = Charsets.ISO_8859_1)
    }
    return null
  }

  private fun unescape(s: String): String {
    return s
      .replace("\\r", "\r")
      .replace("\\n", "\n")
      .replace("\\t", "\t")
      .replace("\\0", "\u0000")
  }
}
