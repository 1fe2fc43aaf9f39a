/*
 * Runs as a thread that keeps an RFCOMM connection to one Bluetooth device open and turns each
 * text line it receives into a JSON event passed to the enqueue callback. run connects, reads
 * lines until the stream ends or fails, closes the socket and connects again; a failed connection
 * waits one second first. This repeats until serviceStop, localStop or an interrupt is seen. Lines
 * are split on the terminator bytes when given, otherwise by BufferedReader.readLine. handleLine
 * then trims, filters by regex, picks the value and named groups, and builds the event.
 * requestStop may be called from another thread and shares the socket field with run.
 */
package com.evlavex.deviceagent.deviceevent

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.evlavex.deviceagent.util.TimeUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * BluetoothLineListener
 * - RFCOMM 소켓 연결 후 InputStream을 라인 단위로 읽음
 * - terminator가 있으면 byte 기반 분리, 없으면 BufferedReader.readLine() 사용
 * - 각 라인에 대해 정규식 매칭으로 값 추출 + named group 파싱
 *
 * 이벤트 enqueue 콜백을 통해 이벤트를 넘긴다.
 */
class BluetoothLineListener(
    val deviceLocalId: String,
    val listenerId: String,
    val address: String,
    val uuid: UUID,
    private val terminator: ByteArray?,
    private val decodeEncoding: String,
    private val strip: Boolean,
    regex: String?,
    private val valueGroup: Any?, // Int or String
    private val eventType: String,
    private val extras: JSONObject?,
    private val logEachEvent: Boolean,
    private val enqueue: (JSONObject) -> Unit,
    private val serviceStop: AtomicBoolean,
    private val localStop: AtomicBoolean
) : Thread("bt-listener-$listenerId") {

    /**
     * A blank or invalid regex leaves this null, and then every non-blank line is emitted with the
     * whole line as its value.
     */
    private val linePattern: Pattern? = try {
        if (regex.isNullOrBlank()) null else Pattern.compile(regex)
    } catch (_: Exception) {
        null
    }

    /**
     * Volatile because requestStop reads it from another thread while run replaces it on each
     * connection attempt and nulls it in finally.
     */
    @Volatile private var socket: BluetoothSocket? = null

    fun requestStop() {
        localStop.set(true)
        // Closing the socket makes a blocked connect or read fail, so the read loops return and
        // run sees localStop and ends.
        try { socket?.close() } catch (_: Exception) {}
    }

    private fun shouldStop(): Boolean {
        return serviceStop.get() || localStop.get() || isInterrupted
    }

    override fun run() {
        // Without an adapter the thread ends at once and never retries.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        // An unknown encoding name falls back to UTF-8 instead of stopping the listener.
        val charset = try { Charset.forName(decodeEncoding) } catch (_: Throwable) { Charsets.UTF_8 }

        // 끊기면 재연결
        while (!shouldStop()) {
            try {
                socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(uuid)
                socket!!.connect()

                val input = socket!!.inputStream
                // An empty terminator counts as none.
                if (terminator != null && terminator.isNotEmpty()) {
                    readLinesWithTerminator(input, charset, terminator)
                } else {
                    readLinesWithBufferedReader(input, charset)
                }
            } catch (_: Exception) {
                // 연결 실패/끊김: 잠시 대기 후 재시도
                sleepQuiet(1000)
            } finally {
                try { socket?.close() } catch (_: Exception) {}
                socket = null
            }
        }
    }

    private fun readLinesWithBufferedReader(input: InputStream, charset: Charset) {
        val reader = BufferedReader(InputStreamReader(input, charset))
        while (!shouldStop()) {
            // A read error is handled like end of stream, so run closes the socket and reconnects.
            val line = try { reader.readLine() } catch (_: Exception) { null } ?: break
            handleLine(line)
        }
    }

    /**
     * terminator(바이트열)로 라인 분리한다. 멀티바이트 인코딩(EUC-KR 등)에서
     * 바이트 단위로 terminator를 찾아 라인을 추출한다.
     */
    private fun readLinesWithTerminator(input: InputStream, charset: Charset, term: ByteArray) {
        val buf = ByteArray(1024)
        // Holds bytes that have no terminator yet. It survives across reads, so a line split over
        // several reads is joined.
        var acc = ByteArray(0)

        while (!shouldStop()) {
            val n = try { input.read(buf) } catch (_: Exception) { -1 }
            // End of stream or a read error returns to run, and any unterminated bytes in acc are
            // lost.
            if (n <= 0) break

            // append
            val newAcc = ByteArray(acc.size + n)
            System.arraycopy(acc, 0, newAcc, 0, acc.size)
            System.arraycopy(buf, 0, newAcc, acc.size, n)
            acc = newAcc

            // try split by terminator
            while (true) {
                // Example: with term 0D 0A and acc holding "12\r\n34", idx is 2, "12" is handled
                // and acc keeps "34" for the next read.
                val idx = indexOfSubsequence(acc, term)
                if (idx < 0) break
                val lineBytes = acc.copyOfRange(0, idx)
                acc = acc.copyOfRange(idx + term.size, acc.size)

                val line = try { String(lineBytes, charset) } catch (_: Throwable) { String(lineBytes, Charsets.UTF_8) }
                handleLine(line)
            }

            // too long buffer protection
            if (acc.size > 8192) {
                // Bounds memory when no terminator arrives. Past 8192 bytes only the last 4096 are
                // kept, so an overlong line loses its start; 8200 bytes keeps bytes 4104 to 8199.
                acc = acc.copyOfRange(acc.size - 4096, acc.size)
            }
        }
    }

    private fun handleLine(rawLine: String) {
        var line = rawLine
        // Only these four characters are removed, and only from the two ends.
        if (strip) line = line.trim('\r', '\n', '\t', ' ')
        if (line.isBlank()) return

        var value: String? = null
        var parsed: JSONObject? = null

        val p = linePattern
        if (p != null) {
            val m = p.matcher(line)
            if (m.find()) {
                // m.group returns null for a group that did not take part, so the whole match is
                // used then.
                value = extractValueFromMatcher(m) ?: m.group(0)
                parsed = extractNamedGroups(p, m)
            } else {
                // 매칭 안되면 emit_unmatched 옵션이 켜진 경우에만 원문을 값으로 사용
                if (extras?.optBoolean("emit_unmatched", false) == true) {
                    value = line
                } else {
                    return
                }
            }
        } else {
            value = line
        }

        val obj = JSONObject()
        obj.put("ts_utc", TimeUtils.utcNowIso())
        obj.put("device_local_id", deviceLocalId)
        obj.put("listener_id", listenerId)
        obj.put("event_type", eventType)
        obj.put("value", value)
        // raw is the line after stripping, not the bytes as received.
        obj.put("raw", line)
        if (parsed != null && parsed.length() > 0) {
            obj.put("parsed", parsed)
        }
        if (extras != null && extras.length() > 0) {
            obj.put("extras", extras)
        }

        // Called on this listener thread, so the callback must cope with being called from several
        // listeners.
        enqueue(obj)
    }

    private fun extractValueFromMatcher(m: Matcher): String? {
        // Any type other than Int or String, or a group index or name the pattern lacks, gives
        // null so the caller uses the whole match.
        val g = valueGroup ?: return null
        return try {
            when (g) {
                is Int -> m.group(g)
                is String -> m.group(g)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun extractNamedGroups(p: Pattern, m: Matcher): JSONObject {
        // regex에 (?<name>...) 패턴이 있는 경우, 패턴 문자열에서 name을 찾아 채운다.
        val out = JSONObject()
        // Group names are found by scanning the pattern text. Groups that did not match or matched
        // only blanks are left out.
        val pat = Regex("\\(\\?<([a-zA-Z][a-zA-Z0-9_]*)>")
        val names = pat.findAll(p.pattern()).map { it.groupValues[1] }.toSet()

        for (name in names) {
            try {
                val v = m.group(name)
                if (v != null && v.isNotBlank()) out.put(name, v)
            } catch (_: Exception) {
                // ignore
            }
        }
        return out
    }

    /**
     * Plain left-to-right scan that returns the first start index, or -1 when sub is empty or
     * longer than data.
     */
    private fun indexOfSubsequence(data: ByteArray, sub: ByteArray): Int {
        if (sub.isEmpty() || data.size < sub.size) return -1
        val last = data.size - sub.size
        for (i in 0..last) {
            var ok = true
            for (j in sub.indices) {
                if (data[i + j] != sub[j]) { ok = false; break }
            }
            if (ok) return i
        }
        return -1
    }

    private fun sleepQuiet(ms: Long) {
        // The interrupt is kept, so shouldStop sees it.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { interrupt() }
    }
}
