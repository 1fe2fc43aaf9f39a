/*
 * Persists device-selection state as JSON strings in a private SharedPreferences file: a set of
 * enabled ids, a list of manually added devices and a snapshot of the selected devices. Both
 * device lists go through one pair of helpers that run each DeviceInfo through
 * NetworkScanner.normalizeDevice on save and again on load. Reads never throw: missing keys parse
 * as an empty array, and unparseable JSON yields an empty result. Writes use apply(), so they are
 * queued and not flushed before returning.
 */
package com.evlavex.deviceagent.data

import android.content.Context
import com.evlavex.deviceagent.scan.NetworkScanner
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference keys for the three JSON blobs; they live in the same preferences file as StateStore's
 * "state_" keys and must not clash with them.
 */
private const val KEY_ENABLED_IDS_JSON = "enabled_ids_json"
private const val KEY_SELECTED_DEVICES_JSON = "selected_devices_json"
private const val KEY_MANUAL_DEVICES_JSON = "manual_devices_json"

class SelectionStore(context: Context) {
    /**
     * StateStore opens this same file name, so both classes read and write one shared preferences
     * file.
     */
    private val prefs = context.getSharedPreferences("evlavex_device_agent_prefs", Context.MODE_PRIVATE)

    fun loadEnabledIds(): Set<String> {
        // The "[]" default makes a never-saved key parse as an empty array.
        val raw = prefs.getString(KEY_ENABLED_IDS_JSON, "[]") ?: "[]"
        return try {
            val json = JSONArray(raw)
            buildSet {
                for (i in 0 until json.length()) {
                    // optString turns non-string entries into their string form; blank entries are
                    // skipped rather than stored as ids.
                    val value = json.optString(i, "")
                    if (value.isNotBlank()) add(value)
                }
            }
        } catch (_: Exception) {
            // A corrupted value is treated as "nothing enabled" instead of failing the caller.
            emptySet()
        }
    }

    fun saveEnabledIds(ids: Set<String>) {
        val arr = JSONArray()
        // Sorting makes the stored string identical for equal sets regardless of iteration order.
        ids.sorted().forEach { arr.put(it) }
        prefs.edit().putString(KEY_ENABLED_IDS_JSON, arr.toString()).apply()
    }

    /** Внешние устройства, добавленные вручную. */
    fun loadManualDevices(): List<DeviceInfo> = loadDevicesArray(KEY_MANUAL_DEVICES_JSON)

    fun saveManualDevices(devices: List<DeviceInfo>) {
        saveDevicesArray(KEY_MANUAL_DEVICES_JSON, devices)
    }

    /** Последний сохранённый snapshot выбранных устройств. */
    fun loadSelectedDevicesSnapshot(): List<DeviceInfo> = loadDevicesArray(KEY_SELECTED_DEVICES_JSON)

    fun saveSelectedDevicesSnapshot(devices: List<DeviceInfo>) {
        saveDevicesArray(KEY_SELECTED_DEVICES_JSON, devices)
    }

    private fun loadDevicesArray(key: String): List<DeviceInfo> {
        val raw = prefs.getString(key, "[]") ?: "[]"
        return try {
            val json = JSONArray(raw)
            buildList {
                for (i in 0 until json.length()) {
                    // Entries that are not JSON objects are skipped silently.
                    val item = json.optJSONObject(i) ?: continue
                    val localId = item.optString("local_id", "")
                    val type = item.optString("type", "")
                    val name = item.optString("name", "")
                    // local_id and name are required; a blank type is still accepted.
                    if (localId.isBlank() || name.isBlank()) continue
                    val capabilities = mutableMapOf<String, Any?>()
                    val caps = item.optJSONObject("capabilities")
                    if (caps != null) {
                        // JSONObject.NULL is mapped to Kotlin null so callers see real nulls in
                        // the capabilities map.
                        caps.keys().forEach { capabilities[it] = caps.opt(it).takeIf { value -> value != JSONObject.NULL } }
                    }
                    add(
                        NetworkScanner.normalizeDevice(
                            DeviceInfo(
                                localId = localId,
                                type = type,
                                name = name,
                                iface = item.optString("interface", null),
                                ipPort = item.optString("ip_port", null),
                                status = item.optString("status", null),
                                capabilities = capabilities,
                            )
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // An exception anywhere, including from normalizeDevice on one entry, discards the
            // whole list.
            emptyList()
        }
    }

    private fun saveDevicesArray(key: String, devices: List<DeviceInfo>) {
        val arr = JSONArray()
        // Devices are normalized before serialization, so the stored form is already normalized
        // before the load path normalizes again.
        devices.forEach { arr.put(NetworkScanner.normalizeDevice(it).toJson()) }
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
