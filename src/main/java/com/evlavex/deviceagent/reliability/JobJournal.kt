/*
 * Keeps a start or finish record for each job id in one JSON file, so callers can see whether a
 * job already ran and get its last result back. Each mark call loads the whole file, replaces that
 * job's object, prunes and rewrites it, and lookup reads the file fresh. All public calls share
 * one lock, so reads and rewrites in this process never interleave.
 */
package com.evlavex.deviceagent.reliability

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Journal persistente de jobs, indexado por job.id.
 *
 * Guarda por job.id:
 *  - state: started | finished
 *  - ts: epoch ms de la ultima marca
 *  - ok/message/params: el ultimo resultado conocido (solo en finished)
 *
 * Escritura atomica (archivo temporal + rename).
 * Retencion: se podan entradas > MAX_AGE_MS y se limita el tamano a MAX_ENTRIES
 * descartando las mas antiguas.
 */
class JobJournal(context: Context) {

    private val lock = Any()
    private val file = File(context.filesDir, "job_journal.json")
    private val tmp = File(context.filesDir, "job_journal.json.tmp")

    enum class State { NONE, STARTED, FINISHED }

    data class Entry(
        val state: State,
        val ok: Boolean,
        val message: String,
        val finishedParams: JSONObject?,
    )

    /**
     * A missing or unparsable file is treated as an empty journal: every job reads as NONE, and
     * the next save overwrites the file.
     */
    private fun load(): JSONObject = try {
        if (file.exists()) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject()
    } catch (_: Exception) {
        JSONObject()
    }

    private fun save(data: JSONObject) {
        prune(data)
        tmp.writeText(data.toString(), Charsets.UTF_8)
        // If the rename fails, the file is written directly, so this path is not atomic.
        if (!tmp.renameTo(file)) {
            file.writeText(data.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun prune(data: JSONObject) {
        val now = System.currentTimeMillis()
        // The keys are copied into a list first, so removing entries does not change the key
        // iterator while it is in use.
        val keys = data.keys().asSequence().toList()
        val stale = keys.filter { k ->
            val ts = data.optJSONObject(k)?.optLong("ts", 0L) ?: 0L
            now - ts > MAX_AGE_MS
        }
        stale.forEach { data.remove(it) }
        if (data.length() > MAX_ENTRIES) {
            val sorted = keys.filter { data.has(it) }
                .sortedBy { data.optJSONObject(it)?.optLong("ts", 0L) ?: 0L }
            // For example, 405 entries left after age pruning means the 5 with the oldest ts are
            // removed.
            sorted.take(data.length() - MAX_ENTRIES).forEach { data.remove(it) }
        }
    }

    fun lookup(jobId: String): Entry = synchronized(lock) {
        val obj = load().optJSONObject(jobId)
        // A missing entry or an unknown state gives NONE; for STARTED, ok is false and message is
        // empty.
        val state = when (obj?.optString("state")) {
            "finished" -> State.FINISHED
            "started" -> State.STARTED
            else -> State.NONE
        }
        Entry(
            state = state,
            ok = obj?.optBoolean("ok", false) ?: false,
            message = obj?.optString("message", "") ?: "",
            finishedParams = obj?.optJSONObject("params"),
        )
    }

    fun markStarted(jobId: String) = synchronized(lock) {
        val data = load()
        // This replaces any earlier finished record, so restarting a job clears its stored result.
        data.put(jobId, JSONObject().put("state", "started").put("ts", System.currentTimeMillis()))
        save(data)
    }

    fun markFinished(jobId: String, ok: Boolean, message: String, params: JSONObject) =
        synchronized(lock) {
            val data = load()
            data.put(
                jobId,
                JSONObject()
                    .put("state", "finished")
                    .put("ok", ok)
                    .put("message", message)
                    .put("params", params)
                    .put("ts", System.currentTimeMillis()),
            )
            save(data)
        }

    private companion object {
        const val MAX_ENTRIES = 400
        /**
         * 48 hours, which is 172,800,000 ms.
         */
        const val MAX_AGE_MS = 1000L * 60 * 60 * 48
    }
}
