/*
 * Keeps device events in memory between producers that call enqueue and a sender that calls flush.
 * The queue, counters and backoff deadline are all guarded by lock. flush sends events from the
 * head one at a time outside the lock and removes each only after it is sent. On the first failure
 * it stops and sets a deadline that later flush calls wait for. Config is read again on every
 * call.
 */
package com.evlavex.deviceagent.deviceevent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.net.EvlavexApi
import java.util.ArrayDeque
import org.json.JSONObject

/**
 * DeviceEventDispatcher
 * - 이벤트 큐(메모리)
 * - 전송 백오프/재시도
 * - queue_max 초과 시 oldest drop
 *
 * 전송 호출은 EvlavexApi를 통해 수행한다.
 */
class DeviceEventDispatcher(
    private val cfgProvider: () -> AgentConfigData
) {
    private val lock = Any()
    private val q = ArrayDeque<JSONObject>()

    private var sentOkTotal: Long = 0
    private var sentFailTotal: Long = 0
    private var droppedTotal: Long = 0
    /**
     * Wall-clock ms before which flush sends nothing; 0 means no wait.
     */
    private var nextSendAllowedAtMs: Long = 0

    fun enqueue(event: JSONObject) {
        val cfg = cfgProvider()
        synchronized(lock) {
            // A limit below 1 counts as 1. With a limit of 3 and 3 queued, the oldest is removed
            // and counted as dropped.
            if (q.size >= cfg.deviceEventQueueMax.coerceAtLeast(1)) {
                // drop oldest
                q.pollFirst()
                droppedTotal++
            }
            q.addLast(event)
        }
    }

    fun snapshotMetrics(): JSONObject {
        val cfg = cfgProvider()
        synchronized(lock) {
            return JSONObject()
                .put("queue_size", q.size)
                .put("queue_max", cfg.deviceEventQueueMax)
                .put("sent_ok_total", sentOkTotal)
                .put("sent_fail_total", sentFailTotal)
                .put("dropped_total", droppedTotal)
                .put("next_send_allowed_at_ms", nextSendAllowedAtMs)
        }
    }

    fun flush(api: EvlavexApi): Int {
        val cfg = cfgProvider()
        val nowMs = System.currentTimeMillis()
        // Seconds to ms: 1.5 gives 1500, and a negative value gives 0.
        val backoffMs = (cfg.deviceEventSendBackoffSec.coerceAtLeast(0.0) * 1000.0).toLong()
        val batchMax = cfg.deviceEventBatchMax.coerceAtLeast(1)
        val maxAttempts = cfg.deviceEventSendMaxAttempts.coerceAtLeast(1)

        // backoff gate
        synchronized(lock) {
            if (nowMs < nextSendAllowedAtMs) return 0
        }

        var sentCount = 0
        var i = 0
        while (i < batchMax) {
            // The event is peeked, not polled, so a failed send leaves it at the head to be
            // retried.
            val ev = synchronized(lock) { q.peekFirst() } ?: break
            // The attempt count lives in the event itself, so it is sent with it and persists
            // across flush calls. With maxAttempts 3, the third failure drops it.
            val attempt = (ev.optInt("_attempt", 0) + 1).coerceAtLeast(1)
            ev.put("_attempt", attempt)

            try {
                api.sendDeviceEvent(cfg, ev)
                synchronized(lock) {
                    // By identity: a full queue may have dropped ev while it was being sent.
                    q.removeFirstOccurrence(ev)
                    sentOkTotal++
                }
                sentCount++
            } catch (_: Exception) {
                synchronized(lock) {
                    sentFailTotal++
                    if (attempt >= maxAttempts) {
                        // 삭제(드랍)
                        if (q.removeFirstOccurrence(ev)) droppedTotal++
                    }
                    // backoff
                    nextSendAllowedAtMs = System.currentTimeMillis() + backoffMs
                }
                // The rest of the batch waits until the backoff has passed.
                break
            }
            i++
        }
        return sentCount
    }

    fun clear() {
        // The counters are kept, so dropped and sent totals still count from the start.
        synchronized(lock) { q.clear() }
    }
}
