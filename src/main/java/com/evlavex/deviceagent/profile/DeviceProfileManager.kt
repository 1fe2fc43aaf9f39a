/*
 * Keeps device profiles keyed by local identifier, plus cursor metadata (version, etag,
 * updated-at, schema version, last change time), in memory and mirrors them to one JSON file in
 * the app's files directory. loadFromDisk wipes all state and refills it from that file, and
 * saveToDisk rewrites the whole file from memory. maybeUpdateFromPayload sends a pulled payload
 * through extractProfilesFromPayload, applies deletions, then upserts and metadata, and saves only
 * when something changed. Each method that touches the map or metadata holds one lock.
 * Construction reads nothing, so state stays empty until loadFromDisk is called.
 */
package com.evlavex.deviceagent.profile

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline-first device profiles store.
 *
 * This manager persists a local snapshot under `files/device_profiles.json` and supports:
 *  - persist + reload across restarts
 *  - patch profiles from pulled payloads (deleted_local_ids + profiles)
 *  - resolve profile by identifiers
 */
class DeviceProfileManager(
    private val context: Context,
) {
    /**
     * Guards the profile map and every metadata field; all getters, loads, saves, lookups and
     * updates synchronize on it, so readers never see a half-applied update.
     */
    private val lock = Any()

    /**
     * loadFromDisk reads this file and saveToDisk overwrites it whole; no other file is touched.
     */
    private val cacheFile: File = File(context.filesDir, "device_profiles.json")

    // local_identifier → profile dict
    private val profiles: LinkedHashMap<String, JSONObject> = LinkedHashMap()

    /**
     * Cursor values from the server; null means unknown, and the load and update paths store only
     * non-blank strings here.
     */
    private var profilesVersion: String? = null
    private var profilesEtag: String? = null
    private var profilesUpdatedAt: String? = null
    /**
     * Starts at 1; loading coerces it to at least 1 and updates accept only positive values, so it
     * never drops below 1.
     */
    private var schemaVersion: Int = 1
    /**
     * Wall-clock time of the last change applied by maybeUpdateFromPayload; it is persisted but
     * has no getter.
     */
    private var updatedAtMs: Long = 0L

    fun getProfilesCount(): Int = synchronized(lock) { profiles.size }

    fun getProfilesSnapshot(): Map<String, JSONObject> = synchronized(lock) {
        // The map itself is copied so callers can iterate outside the lock, but the JSONObject
        // values are shared, so mutating one changes the cached profile without locking.
        profiles.toMap()
    }

    fun getProfilesVersion(): String? = synchronized(lock) { profilesVersion }

    fun getProfilesEtag(): String? = synchronized(lock) { profilesEtag }

    fun getProfilesUpdatedAt(): String? = synchronized(lock) { profilesUpdatedAt }

    fun getSchemaVersion(): Int = synchronized(lock) { schemaVersion }

    /**
     * Best-effort cursor metadata for pulls.
     */
    fun getMetaForPull(): JSONObject = synchronized(lock) {
        // Only non-blank cursor fields are added, so an empty store yields just
        // {"schema_version":1}.
        val meta = JSONObject()
        val pv = profilesVersion?.takeIf { it.isNotBlank() }
        if (pv != null) meta.put("profiles_version", pv)

        val etag = profilesEtag?.takeIf { it.isNotBlank() }
        if (etag != null) meta.put("profiles_etag", etag)

        val updatedAt = profilesUpdatedAt?.takeIf { it.isNotBlank() }
        if (updatedAt != null) meta.put("profiles_updated_at", updatedAt)

        if (schemaVersion > 0) meta.put("schema_version", schemaVersion)
        return@synchronized meta
    }

    /** Loads device_profiles.json from disk into memory. Returns true if the cache held profiles or metadata. */
    fun loadFromDisk(): Boolean {
        synchronized(lock) {
            // State is reset before reading so a missing, unreadable or malformed file leaves an
            // empty store rather than stale data from an earlier load.
            profiles.clear()
            profilesVersion = null
            profilesEtag = null
            profilesUpdatedAt = null
            schemaVersion = 1
            updatedAtMs = 0L

            if (!cacheFile.exists()) return false

            val raw = try {
                cacheFile.readText(Charsets.UTF_8)
            } catch (_: Exception) {
                return false
            }

            // Text that is not a JSON object returns false, with state already cleared.
            val data = safeParseJsonObject(raw) ?: return false

            val meta = data.optJSONObject("_meta")
            profilesVersion = meta?.optString("profiles_version")?.takeIf { it.isNotBlank() }
            profilesEtag = meta?.optString("profiles_etag")?.takeIf { it.isNotBlank() }
            profilesUpdatedAt = meta?.optString("profiles_updated_at")?.takeIf { it.isNotBlank() }
            // A missing schema_version gives 1, and 0 or negative values are raised to 1.
            schemaVersion = meta?.optInt("schema_version", 1)?.coerceAtLeast(1) ?: 1
            updatedAtMs = meta?.optLong("updated_at_ms", 0L) ?: 0L

            // Accept a few shapes for compatibility.
            val profilesObj = data.optJSONObject("profiles")
                ?: data.optJSONObject("device_profiles")
                ?: data.optJSONObject("device_profile_map")

            // Only the first container name that holds an object is used; entries with blank keys
            // or non-object values are skipped without error.
            if (profilesObj != null) {
                val keys = profilesObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = profilesObj.opt(k)
                    if (!k.isNullOrBlank() && v is JSONObject) {
                        profiles[k] = v
                    }
                }
            }

            // schemaVersion and updatedAtMs do not count, so a file holding only those returns
            // false.
            return profiles.isNotEmpty() || !profilesVersion.isNullOrBlank() || !profilesEtag.isNullOrBlank() || !profilesUpdatedAt.isNullOrBlank()
        }
    }

    /**
     * Also called from maybeUpdateFromPayload while the lock is already held; JVM monitors are
     * reentrant, so the nested synchronized does not block. The map is written under "profiles",
     * the first name loadFromDisk looks for.
     */
    fun saveToDisk(): Boolean {
        synchronized(lock) {
            val out = JSONObject()
            val profilesObj = JSONObject()
            for ((k, v) in profiles) {
                profilesObj.put(k, v)
            }

            val meta = JSONObject()
            if (!profilesVersion.isNullOrBlank()) meta.put("profiles_version", profilesVersion)
            if (!profilesEtag.isNullOrBlank()) meta.put("profiles_etag", profilesEtag)
            if (!profilesUpdatedAt.isNullOrBlank()) meta.put("profiles_updated_at", profilesUpdatedAt)
            if (schemaVersion > 0) meta.put("schema_version", schemaVersion)
            // Written even when 0, unlike the string fields, which are omitted when blank.
            meta.put("updated_at_ms", updatedAtMs)

            out.put("profiles", profilesObj)
            out.put("_meta", meta)

            // A write failure returns false and leaves in-memory state as it was.
            return try {
                cacheFile.writeText(out.toString(), Charsets.UTF_8)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /** Returns the first matching profile dict for the given identifiers, or null. */
    fun getProfileForIdentifiers(identifiers: List<String>): JSONObject? {
        // Identifiers are trimmed and blanks dropped, e.g. [" ABC ", ""] becomes ["ABC"]; if none
        // remain, null is returned without locking.
        val ids = identifiers.map { it.trim() }.filter { it.isNotBlank() }
        if (ids.isEmpty()) return null

        synchronized(lock) {
            for (id in ids) {
                // Exact matches are tried in caller order, so an earlier identifier wins over a
                // later one.
                profiles[id]?.let { return it }
            }

            // Try common case variants.
            val variants = ArrayList<String>()
            // For "AbC" this adds "AbC", "abc" and "ABC"; distinct drops repeats while keeping
            // order, and the exact form is simply checked again.
            for (id in ids) {
                variants.add(id)
                variants.add(id.lowercase())
                variants.add(id.uppercase())
            }
            for (v in variants.distinct()) {
                profiles[v]?.let { return it }
            }

            // Try common wildcard keys.
            for (w in listOf("*", "DEFAULT", "DEFAULT_PRINTER", "DEFAULT_DEVICE")) {
                // Wildcards are tried only after every identifier and its variants fail, in the
                // listed order, each as stored, lower-cased and upper-cased, so "default" also
                // matches.
                profiles[w]?.let { return it }
                profiles[w.lowercase()]?.let { return it }
                profiles[w.uppercase()]?.let { return it }
            }
        }

        return null
    }

    /**
     * Reads only the given object, not stored state, so it needs no lock. A nested "print" object
     * is preferred; otherwise the whole profile is returned if it has any flat print key.
     */
    fun getPrintProfileSection(profile: JSONObject?): JSONObject? {
        if (profile == null) return null
        val pp = profile.opt("print")
        if (pp is JSONObject) return pp

        // Some inputs already store the print profile flat.
        if (looksLikeFlatPrintProfile(profile)) return profile

        // Do not treat other device-level structures as print profile.
        return null
    }

    /**
     * Update in-memory + persisted device profiles from a pulled payload.
     *
     * Accepted shapes:
     *  - Full payload: { profiles: {...}, deleted_local_ids: [...], profiles_version, profiles_etag, profiles_updated_at }
     *  - A list [payload, ...] → merged
     *  - Nested: { result: <full payload> }
     *  - Single profile: { local_id: "...", ...profile... }
     *  - Array map: { profiles: [ { local_id: "...", profile: {...} }, ... ] }
     */
    fun maybeUpdateFromPayload(payload: Any?, @Suppress("UNUSED_PARAMETER") source: String = ""): Boolean {
        // An unusable payload returns false with no state change and no write.
        val extracted = extractProfilesFromPayload(payload) ?: return false

        val now = System.currentTimeMillis()
        synchronized(lock) {
            var changed = false

            // Apply deletions first.
            for (deleted in extracted.deletedLocalIds) {
                if (profiles.remove(deleted) != null) {
                    changed = true
                }
            }

            // Apply upserts.
            for ((k, v) in extracted.profiles) {
                val existing = profiles[k]
                // Profiles are compared by serialized text; re-pulling an identical payload
                // changes nothing and skips the write.
                if (existing == null || existing.toString() != v.toString()) {
                    profiles[k] = v
                    changed = true
                }
            }

            // Metadata updates (best effort).
            extracted.profilesVersion?.takeIf { it.isNotBlank() && it != profilesVersion }?.let {
                // Only a non-blank value that differs replaces the cursor; absent metadata never
                // clears a stored value.
                profilesVersion = it
                changed = true
            }
            extracted.profilesEtag?.takeIf { it.isNotBlank() && it != profilesEtag }?.let {
                profilesEtag = it
                changed = true
            }
            extracted.profilesUpdatedAt?.takeIf { it.isNotBlank() && it != profilesUpdatedAt }?.let {
                profilesUpdatedAt = it
                changed = true
            }
            extracted.schemaVersion?.takeIf { it > 0 }?.let {
                if (it != schemaVersion) {
                    schemaVersion = it
                    changed = true
                }
            }

            // The save result is ignored, so true means memory changed even if the file write
            // failed.
            if (changed) {
                updatedAtMs = now
                saveToDisk()
            }

            return changed
        }
    }

    // ----- payload extraction -----

    private data class Extracted(
        val profiles: Map<String, JSONObject>,
        val deletedLocalIds: List<String>,
        val profilesVersion: String?,
        val profilesEtag: String?,
        val profilesUpdatedAt: String?,
        val schemaVersion: Int?,
    )

    /**
     * Recursive dispatcher: strings are parsed as an object, then as an array, and the parsed
     * value is handled by the branches below.
     */
    private fun extractProfilesFromPayload(payload: Any?): Extracted? {
        if (payload == null) return null
        if (payload is String) {
            val asObj = safeParseJsonObject(payload)
            if (asObj != null) return extractProfilesFromPayload(asObj)
            val asArr = safeParseJsonArray(payload)
            if (asArr != null) return extractProfilesFromPayload(asArr)
            return null
        }

        // List/array payload: merge all extracted dict entries.
        if (payload is JSONArray) {
            // Array elements are handled in order, each through the full extraction, and unusable
            // elements are skipped.
            val mergedProfiles = LinkedHashMap<String, JSONObject>()
            val mergedDeleted = mutableListOf<String>()
            var mergedVersion: String? = null
            var mergedEtag: String? = null
            var mergedUpdatedAt: String? = null
            var mergedSchema: Int? = null

            for (i in 0 until payload.length()) {
                val child = extractProfilesFromPayload(payload.opt(i)) ?: continue
                // A later deletion undoes an earlier element's upsert.
                child.deletedLocalIds.forEach { mergedProfiles.remove(it) }
                // Later elements overwrite earlier profiles with the same id. For [{profiles:{A}},
                // {deleted:[A]}], A leaves the merged map and stays in the deletion list, so it is
                // removed; for [{deleted:[A]}, {profiles:{A}}], A stays in both, and since
                // deletions apply first, A ends up present.
                mergedProfiles.putAll(child.profiles)
                mergedDeleted.addAll(child.deletedLocalIds)

                // The last non-blank metadata value across elements wins.
                child.profilesVersion?.takeIf { it.isNotBlank() }?.let { mergedVersion = it }
                child.profilesEtag?.takeIf { it.isNotBlank() }?.let { mergedEtag = it }
                child.profilesUpdatedAt?.takeIf { it.isNotBlank() }?.let { mergedUpdatedAt = it }
                child.schemaVersion?.takeIf { it > 0 }?.let { mergedSchema = it }
            }

            // An array with nothing usable counts as no payload at all.
            if (mergedProfiles.isEmpty() && mergedDeleted.isEmpty() && mergedVersion.isNullOrBlank() && mergedEtag.isNullOrBlank() && mergedUpdatedAt.isNullOrBlank() && mergedSchema == null) {
                return null
            }

            return Extracted(
                profiles = mergedProfiles,
                deletedLocalIds = mergedDeleted.distinct(),
                profilesVersion = mergedVersion,
                profilesEtag = mergedEtag,
                profilesUpdatedAt = mergedUpdatedAt,
                schemaVersion = mergedSchema,
            )
        }

        /**
         * Numbers, booleans and other types yield no update.
         */
        if (payload !is JSONObject) return null

        /**
         * Deletions and metadata are read from this level whichever shape below supplies the
         * profiles.
         */
        val deleted = readDeletedLocalIds(payload)
        val version = payload.optString("profiles_version").takeIf { it.isNotBlank() }
        val etag = payload.optString("profiles_etag").takeIf { it.isNotBlank() }
        val updatedAt = payload.optString("profiles_updated_at").takeIf { it.isNotBlank() }
        val schema = payload.optInt("schema_version", 0).takeIf { it > 0 }

        // Profile map containers first.
        for (key in listOf("profiles", "device_profiles", "device_profile_map", "profile_map")) {
            // The first container name with a non-empty recognized map wins; e.g. profiles:{} next
            // to device_profiles:{...} falls through to device_profiles.
            val container = payload.opt(key)
            if (container is JSONObject) {
                // Entries are kept only if looksLikeDeviceProfileDict accepts them, so job or
                // event objects under these names are ignored.
                val map = readProfileMapObject(container)
                if (map.isNotEmpty()) {
                    return Extracted(map, deleted, version, etag, updatedAt, schema)
                }
            }
            if (container is JSONArray) {
                val map = readProfileMapArray(container)
                if (map.isNotEmpty()) {
                    return Extracted(map, deleted, version, etag, updatedAt, schema)
                }
            }
        }

        // Nested full payload under "result"; outer metadata takes precedence.
        val nested = payload.opt("result")
        /**
         * The identity check stops recursion when "result" refers to this same object.
         */
        if (nested is JSONObject && nested !== payload) {
            val child = extractProfilesFromPayload(nested)
            if (child != null) {
                // Deletions from both levels are combined, and each metadata field comes from the
                // outer level when present there.
                val mergedDeleted = (deleted + child.deletedLocalIds).distinct()
                val mergedVersion = version ?: child.profilesVersion
                val mergedEtag = etag ?: child.profilesEtag
                val mergedUpdatedAt = updatedAt ?: child.profilesUpdatedAt
                val mergedSchema = schema ?: child.schemaVersion
                return Extracted(child.profiles, mergedDeleted, mergedVersion, mergedEtag, mergedUpdatedAt, mergedSchema)
            }
        }

        // Fallback: single profile dict with an identifier field.
        val id = payload.optString("local_id").ifBlank {
            payload.optString("device_local_id").ifBlank { payload.optString("local_identifier") }
        }
        /**
         * The id comes from local_id, then device_local_id, then local_identifier, and the whole
         * object, id field included, is stored as the profile.
         */
        if (id.isNotBlank() && looksLikeDeviceProfileDict(payload)) {
            return Extracted(mapOf(id to payload), deleted, version, etag, updatedAt, schema)
        }

        // A payload that only deletes (e.g. the last profile was removed) still applies its deletions.
        if (deleted.isNotEmpty()) return Extracted(emptyMap(), deleted, version, etag, updatedAt, schema)

        /**
         * Nothing recognizable and no deletions means no update.
         */
        return null
    }

    /**
     * Uses the first listed key whose array has at least one non-blank entry; optString turns a
     * number such as 42 into "42", and entries are not trimmed.
     */
    private fun readDeletedLocalIds(payload: JSONObject): List<String> {
        for (k in listOf("deleted_local_ids", "deleted_device_local_ids", "deleted_profiles")) {
            val raw = payload.opt(k)
            if (raw is JSONArray) {
                val out = mutableListOf<String>()
                for (i in 0 until raw.length()) {
                    val id = raw.optString(i)
                    if (id.isNotBlank()) out.add(id)
                }
                if (out.isNotEmpty()) return out
            }
        }
        return emptyList()
    }

    /**
     * Blank keys and values that do not look like profiles are skipped without error.
     */
    private fun readProfileMapObject(obj: JSONObject): Map<String, JSONObject> {
        val out = LinkedHashMap<String, JSONObject>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.opt(k)
            if (k.isNullOrBlank()) continue
            if (v is JSONObject && looksLikeDeviceProfileDict(v)) {
                out[k] = v
            }
        }
        return out
    }

    /**
     * Each item needs an id (local_id, device_local_id, local_identifier or id) and a profile
     * object that passes the shape check; only that nested profile is stored.
     */
    private fun readProfileMapArray(arr: JSONArray): Map<String, JSONObject> {
        val out = LinkedHashMap<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            if (item !is JSONObject) continue
            // Each fallback applies only when the previous field is missing or blank.
            val id = item.optString("local_id").ifBlank { item.optString("device_local_id") }
                .ifBlank { item.optString("local_identifier") }
                .ifBlank { item.optString("id") }
            val prof = item.opt("profile")
            if (id.isNotBlank() && prof is JSONObject && looksLikeDeviceProfileDict(prof)) {
                out[id] = prof
            }
        }
        return out
    }

    private fun looksLikeDeviceProfileDict(obj: JSONObject): Boolean {
        // Avoid mistakenly interpreting JobDict/EventDict as a Profile dict.
        for (k in listOf("job_id", "jobs", "job_type", "type", "state", "result_message", "file_data", "file_name", "mimetype")) {
            // Any job- or transfer-like key rejects the object outright, before profile markers
            // are checked.
            if (obj.has(k)) return false
        }
        if (obj.has("payload")) return false

        val hasPrint = obj.opt("print") is JSONObject
        val hasRules = obj.opt("rules") is JSONObject || obj.opt("rules") is JSONArray
        val hasSerialListeners = obj.opt("serial_listeners") is JSONObject || obj.opt("serial_listeners") is JSONArray
        val hasListeners = obj.opt("listeners") is JSONObject || obj.opt("listeners") is JSONArray || obj.opt("listener") is JSONObject
        val hasScanner = obj.opt("scanner") is JSONObject
        val hasScale = obj.opt("scale") is JSONObject
        val hasMeta = obj.opt("_meta") is JSONObject

        // Any one section marker is enough, e.g. {"print":{}} is accepted.
        val isStrong = hasPrint || hasRules || hasSerialListeners || hasListeners || hasScanner || hasScale || hasMeta
        // Event-like keys reject the object only when no marker is present: {"event_type":"x"} is
        // rejected, {"event_type":"x","scale":{}} is accepted.
        if ((obj.has("event_type") || obj.has("event") || obj.has("ts_utc")) && !isStrong) {
            return false
        }
        if (isStrong) return true

        // Nested _meta may carry assignment fields.
        val meta = obj.optJSONObject("_meta")
        if (meta != null) {
            for (k in listOf("profile_revision", "assigned_profile_id", "assigned_profile_name", "assigned_profile_revision")) {
                if (meta.has(k)) return true
            }
        }

        return false
    }

    private fun looksLikeFlatPrintProfile(obj: JSONObject): Boolean {
        // Any one key suffices, e.g. {"cut":true} is treated as a flat print profile.
        for (k in listOf("encoding", "render_mode", "cut", "feed_lines_before_cut", "prepend_hex", "append_hex", "commands", "receipt_width_chars")) {
            if (obj.has(k)) return true
        }
        return false
    }

    /**
     * Parse failures return null instead of throwing, so callers can try another shape or stop
     * quietly.
     */
    private fun safeParseJsonObject(raw: String): JSONObject? {
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    private fun safeParseJsonArray(raw: String): JSONArray? {
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            null
        }
    }
}
