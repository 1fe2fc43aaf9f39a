package com.evlavex.deviceagent.reliability

import android.content.Context
import com.evlavex.deviceagent.compat.AgentApiException
import org.json.JSONObject
import java.io.File

/**
 * Outbox persistente para resultados de jobs.
 *
 * Los resultados se encolan y se re-entregan mas tarde mediante [flush].
 *
 * Formato: JSONL append (una linea = un resultado, el mas antiguo primero en el archivo).
 *   { "endpoint": "...", "params": {...}, "queued_at_ms": ..., "attempts": n }
 *
 * Los lock protegen lectura/escritura dentro del mismo proceso; el rename da
 * una escritura atomica del archivo.
 */
class JobResultOutbox(context: Context) {

    /**
     * Covers file reads and writes only. post runs outside it, so enqueue can append during a
     * flush.
     */
    private val lock = Any()
    /**
     * Serializes whole flushes so two passes never post the same item at once.
     */
    private val flushLock = Any()
    private val file = File(context.filesDir, "job_results_outbox.jsonl")
    private val tmp = File(context.filesDir, "job_results_outbox.jsonl.tmp")

    /** Encola un resultado para re-entrega posterior. */
    fun enqueue(endpoint: String, params: JSONObject) {
        // org.json writes the object on one line, keeping one item per line. No attempts field is
        // written, and it is read back as 0.
        val item = JSONObject()
            .put("endpoint", endpoint)
            .put("params", params)
            .put("queued_at_ms", System.currentTimeMillis())
            .toString()
        synchronized(lock) {
            file.parentFile?.mkdirs()
            file.appendText(item + "\n", Charsets.UTF_8)
        }
    }

    /**
     * Intenta re-enviar hasta [maxItems] resultados usando [post].
     * Se detiene ante un 401, un fallo de red o un rechazo que aun admite reintentos;
     * los items rechazados demasiadas veces se descartan.
     * Reescribe el archivo atomicamente solo al final con lo que siga pendiente.
     * @return cantidad de resultados re-entregados con exito.
     */
    fun flush(maxItems: Int = 50, post: (endpoint: String, params: JSONObject) -> Any?): Int =
        synchronized(flushLock) {
            val lines = synchronized(lock) {
                if (!file.exists()) return@synchronized null
                try {
                    file.readLines(Charsets.UTF_8)
                } catch (_: Exception) {
                    null
                }
            } ?: return 0

            // maxItems counts only deliveries. Discarded items do not use up the budget.
            var delivered = 0
            // Cantidad de lineas iniciales ya procesadas (entregadas o descartadas).
            var processedUpto = 0
            val requeued = HashMap<Int, String>() // indice -> json actualizado (attempts+1)

            // Every stop is a break, so processedUpto always marks a contiguous prefix of handled
            // lines.
            for ((idx, line) in lines.withIndex()) {
                if (delivered >= maxItems) break
                val trimmed = line.trim()
                if (trimmed.isBlank()) { processedUpto = idx + 1; continue }
                val obj = try { JSONObject(trimmed) } catch (_: Exception) { null }
                val endpoint = obj?.optString("endpoint", "")?.trim().orEmpty()
                val params = obj?.optJSONObject("params")
                if (obj == null || endpoint.isBlank() || params == null) {
                    // Item corrupto: se descarta para no bloquear la cola.
                    processedUpto = idx + 1
                    continue
                }
                try {
                    post(endpoint, params)
                    delivered++
                    processedUpto = idx + 1
                } catch (e: AgentApiException) {
                    // A 401 stops the pass without counting an attempt, and the item stays as it
                    // was.
                    if (e.isUnauthorized) break // no sigas
                    val attempts = obj.optInt("attempts", 0) + 1
                    // attempts starts at 0, so an item is dropped on its fifth rejection and the
                    // loop moves on to the next one.
                    if (attempts >= MAX_REJECTED_ATTEMPTS) {
                        processedUpto = idx + 1
                        continue
                    }
                    obj.put("attempts", attempts)
                    requeued[idx] = obj.toString()
                    // Stops at the rejected item so later items are not delivered ahead of it.
                    // processedUpto stays before it, so its updated line is kept.
                    break
                } catch (_: Exception) {
                    // Fallo de red/timeout: se detiene aqui; se conserva desde este indice.
                    break
                }
            }

            // If nothing was handled or requeued, the file is left untouched.
            if (processedUpto == 0 && requeued.isEmpty()) {
                return delivered
            }

            synchronized(lock) {
                // If this fails, delivered items stay in the file and are posted again on the next
                // flush.
                try {
                    // The file is read again because enqueue may have appended while posting.
                    // Those lines lie past processedUpto and are kept, since the file only grows
                    // by appends between the two reads.
                    val currentLines = if (file.exists()) file.readLines(Charsets.UTF_8) else emptyList()
                    val newLines = ArrayList<String>(currentLines.size)
                    currentLines.forEachIndexed { i, l ->
                        if (i >= processedUpto) {
                            // Pendiente: usa la version con attempts actualizado si se reencolo.
                            newLines.add(requeued[i] ?: l)
                        }
                    }
                    // Blank lines are dropped, and an empty queue deletes the file.
                    val cleaned = newLines.filter { it.isNotBlank() }
                    if (cleaned.isEmpty()) {
                        file.delete()
                    } else {
                        tmp.writeText(cleaned.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
                        if (!tmp.renameTo(file)) {
                            file.writeText(cleaned.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
                            tmp.delete()
                        }
                    }
                } catch (_: Exception) {
                    // best-effort: si falla la reescritura, la proxima pasada reintenta.
                }
            }
            return delivered
        }

    /** Tamano aproximado de la cola (lineas no vacias). */
    fun approxSize(): Int = synchronized(lock) {
        // Corrupt lines are counted too. A read error reports 0.
        if (!file.exists()) 0 else try {
            file.readLines(Charsets.UTF_8).count { it.isNotBlank() }
        } catch (_: Exception) {
            0
        }
    }

    private companion object {
        const val MAX_REJECTED_ATTEMPTS = 5
    }
}
