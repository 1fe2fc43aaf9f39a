/*
 * Sends a raw byte job to a printer over plain TCP or Bluetooth RFCOMM. print picks the transport
 * from the device's localId prefix and ipPort, and canPrintRaw applies the same kind of test
 * without connecting. printTcp and printBluetooth open the connection and pass the bytes to
 * writeAll in chunks. Each blocking connect or write runs inside withDeadline, which schedules a
 * DeadlineTask on one shared daemon watchdog thread; if the deadline passes first, that task
 * closes the socket so the blocked call fails. writeDeadlineMs scales the write deadline with the
 * payload size.
 */
package com.evlavex.deviceagent.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.scan.NetworkScanner
import java.io.Closeable
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object DevicePrinter {

    /**
     * print accepts only these ports for TCP, and canPrintRaw checks against the same set.
     */
    private val RAW_TCP_PORTS = setOf(9100, 9101, 9102, 9103)

    data class PrintWriteOptions(
        val tcpChunkBytes: Int = 32 * 1024,
        val bluetoothChunkBytes: Int = 4 * 1024,
        val chunkDelayMs: Long = 0L,
        val finalDelayMs: Long = 0L,
        val flushEveryChunk: Boolean = false
    ) {
        // A case-insensitive "BT:" prefix selects the Bluetooth size, and the result is clamped to
        // the same 512 B to 1 MiB range as writeAll; a bluetoothChunkBytes of 100 becomes 512.
        fun chunkBytesFor(device: DeviceInfo): Int {
            val n = if (device.localId.startsWith("BT:", ignoreCase = true)) {
                bluetoothChunkBytes
            } else {
                tcpChunkBytes
            }
            return n.coerceIn(512, 1024 * 1024)
        }
    }

    fun print(
        device: DeviceInfo,
        data: ByteArray,
        connectTimeoutMs: Int = 5000,
        writeTimeoutMs: Int = 5000,
        options: PrintWriteOptions = PrintWriteOptions()
    ) {
        val localId = device.localId
        // A device goes to TCP if it has an "IP:" prefix, or if it has a non-blank ipPort without
        // a "BT:" prefix. A "BT:" device that also has an ipPort still goes to Bluetooth. Anything
        // else reaches the throw at the end.
        if (localId.startsWith("IP:", ignoreCase = true) ||
            (!device.ipPort.isNullOrBlank() && !localId.startsWith("BT:", ignoreCase = true))
        ) {
            val parsed = NetworkScanner.parseHostPort(device.localId, device.ipPort)
                ?: throw IllegalArgumentException("ip_port inválido: ${device.ipPort ?: device.localId}")
            // Rebuilt as a single host:port string, which printTcp splits again at the last ':'.
            val target = "${parsed.first}:${parsed.second ?: 9100}"
            // When parseHostPort yields no port, 9100 is used. A host with no port therefore
            // becomes host:9100 and passes the RAW_TCP_PORTS check.
            val port = parsed.second ?: 9100
            if (port !in RAW_TCP_PORTS) {
                throw IllegalArgumentException(
                    "El agente Android solo imprime por TCP RAW en puertos 9100-9103. Este dispositivo usa $target. " +
                        "Para impresoras IPP/LPD usa una cola RAW 9100 o Bluetooth SPP."
                )
            }
            printTcp(target, data, connectTimeoutMs, writeTimeoutMs, options)
            return
        }
        if (localId.startsWith("BT:", ignoreCase = true)) {
            // Both prefix spellings are stripped so that getRemoteDevice receives only the
            // address.
            printBluetooth(localId.removePrefix("BT:").removePrefix("bt:"), data, writeTimeoutMs, options)
            return
        }
        throw IllegalArgumentException("Tipo de dispositivo no soportado: ${device.localId}")
    }

    /**
     * A Bluetooth device qualifies if its type is "printer" or if either print capability flag is
     * exactly true. A network device qualifies only when its port, or 9100 if none is found, is in
     * RAW_TCP_PORTS.
     */
    fun canPrintRaw(device: DeviceInfo): Boolean {
        val localId = device.localId
        if (localId.startsWith("BT:", ignoreCase = true)) {
            return device.type.equals("printer", ignoreCase = true) ||
                device.capabilities["raw_print_supported"] == true ||
                device.capabilities["print_supported"] == true
        }
        if (localId.startsWith("IP:", ignoreCase = true) || !device.ipPort.isNullOrBlank()) {
            val parsed = NetworkScanner.parseHostPort(localId, device.ipPort)
            val port = parsed?.second ?: 9100
            return port in RAW_TCP_PORTS
        }
        return false
    }

    private fun printTcp(
        ipPort: String,
        bytes: ByteArray,
        connectTimeoutMs: Int,
        writeTimeoutMs: Int,
        options: PrintWriteOptions
    ) {
        // Split at the last ':', so an IPv6 host keeps its own colons.
        if (":" !in ipPort) throw IllegalArgumentException("ip_port inválido: $ipPort")
        val host = ipPort.substringBeforeLast(":").trim()
        val port = ipPort.substringAfterLast(":").trim().toIntOrNull()
            ?: throw IllegalArgumentException("Puerto inválido en ip_port: $ipPort")

        // use closes the socket on every exit path, including when the watchdog has already closed
        // it.
        Socket().use { socket ->
            socket.soTimeout = writeTimeoutMs
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // With writeTimeoutMs 5000 and 160,000 bytes, the deadline is max(5000, 10000) +
            // 160000 / 16 = 20,000 ms.
            val deadlineMs = writeDeadlineMs(writeTimeoutMs, bytes.size, bytesPerMs = 16)
            withDeadline(deadlineMs, socket, "Impresora $ipPort") {
                socket.outputStream.apply {
                    writeAll(
                        out = this,
                        bytes = bytes,
                        chunkBytes = options.tcpChunkBytes,
                        flushEveryChunk = false,
                        chunkDelayMs = options.chunkDelayMs
                    )
                    flush()
                    try {
                        // Shutting down output sends end-of-stream to the printer while the socket
                        // stays open for the final delay.
                        socket.shutdownOutput()
                    } catch (_: Exception) {
                        // Un fallo al cerrar el lado de salida no se trata como error.
                    }
                }
            }
            // The final pause runs outside the deadline, before use closes the socket.
            sleepQuiet(options.finalDelayMs)
        }
    }

    private fun printBluetooth(
        address: String,
        bytes: ByteArray,
        writeTimeoutMs: Int,
        options: PrintWriteOptions
    ) {
        // There is no default adapter on hardware without Bluetooth.
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("Bluetooth no disponible")
        // Discovery is cancelled first because an active scan competes with the connection
        // attempt.
        if (adapter.isDiscovering) {
            try { adapter.cancelDiscovery() } catch (_: Exception) {}
        }
        val device = adapter.getRemoteDevice(address)

        var connected: BluetoothSocket? = null
        var lastError: Exception? = null
        // The builders are tried in this order: secure SPP, insecure SPP, channel 1, and insecure
        // channel 1. The last three go through reflection. The first socket that connects is kept.
        val socketBuilders = listOf(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            {
                val m = device.javaClass.getMethod(
                    "createInsecureRfcommSocketToServiceRecord",
                    UUID::class.java
                )
                m.invoke(device, SPP_UUID) as BluetoothSocket
            },
            {
                val m = device.javaClass.getMethod(
                    "createRfcommSocket",
                    Int::class.javaPrimitiveType
                )
                m.invoke(device, 1) as BluetoothSocket
            },
            {
                val m = device.javaClass.getMethod(
                    "createInsecureRfcommSocket",
                    Int::class.javaPrimitiveType
                )
                m.invoke(device, 1) as BluetoothSocket
            }
        )
        // Each attempt gets its own 15 s deadline, so four failures can take about 60 s in total.
        for (build in socketBuilders) {
            var candidate: BluetoothSocket? = null
            try {
                val socket = build()
                candidate = socket
                // connect() puede bloquearse; el watchdog cierra el socket si excede el plazo.
                withDeadline(BT_CONNECT_TIMEOUT_MS, socket, "Bluetooth $address") {
                    socket.connect()
                }
                connected = socket
                break
            } catch (e: Exception) {
                lastError = e
                // Libera el socket fallido antes de probar el siguiente método.
                try { candidate?.close() } catch (_: Exception) {}
            }
        }
        // If every builder fails, the error reported is the one from the last attempt.
        val btSocket = connected ?: throw RuntimeException(
            "No se pudo conectar al dispositivo Bluetooth: ${lastError?.message}",
            lastError
        )
        btSocket.use { socket ->
            // OutputStream.write() no tiene timeout propio: el watchdog cierra el socket al vencer el plazo.
            val deadlineMs = writeDeadlineMs(writeTimeoutMs, bytes.size, bytesPerMs = 8)
            withDeadline(deadlineMs, socket, "Bluetooth $address") {
                val outputStream = socket.outputStream
                writeAll(
                    out = outputStream,
                    bytes = bytes,
                    chunkBytes = options.bluetoothChunkBytes,
                    flushEveryChunk = options.flushEveryChunk,
                    chunkDelayMs = options.chunkDelayMs
                )
                outputStream.flush()
            }
            sleepQuiet(options.finalDelayMs)
        }
    }

    private fun writeAll(
        out: OutputStream,
        bytes: ByteArray,
        chunkBytes: Int,
        flushEveryChunk: Boolean,
        chunkDelayMs: Long
    ) {
        // The chunk size is clamped to 512 B to 1 MiB, and the pause is clamped to 0 to 2 s.
        val chunkSize = chunkBytes.coerceIn(512, 1024 * 1024)
        val pauseMs = chunkDelayMs.coerceIn(0L, 2000L)
        var offset = 0
        var wroteAny = false
        while (offset < bytes.size) {
            val len = minOf(chunkSize, bytes.size - offset)
            // The pause falls only between chunks. For example, 70,000 bytes in 32,768-byte chunks
            // are written as 32,768, 32,768 and 4,464 bytes, with two pauses. An empty array
            // writes nothing.
            if (wroteAny && pauseMs > 0L) sleepQuiet(pauseMs)
            out.write(bytes, offset, len)
            if (flushEveryChunk) out.flush()
            offset += len
            wroteAny = true
        }
    }

    private fun sleepQuiet(ms: Long) {
        // A zero or negative value returns at once. Longer waits are capped at 30 s, and an
        // interruption simply ends the sleep early.
        if (ms <= 0L) return
        try {
            Thread.sleep(ms.coerceIn(0L, 30_000L))
        } catch (_: InterruptedException) {
        }
    }

    /**
     * This is the standard Serial Port Profile service UUID, passed to both UUID-based builders.
     */
    internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Watchdog de plazos: al vencer cierra el socket desde otro hilo para destrabar un connect() o
    // write() bloqueado, que entonces falla con excepción.
    private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "evlavex-print-watchdog").apply { isDaemon = true }
    }

    // Ejecuta block con un plazo; si el watchdog cerró el recurso, el error indica que no respondió.
    private inline fun <T> withDeadline(ms: Long, target: Closeable, what: String, block: () -> T): T {
        // The flag is shared with DeadlineTask, which sets it before closing the target. A failure
        // caused by that close therefore sees it as true.
        val fired = AtomicBoolean(false)
        val future = watchdog.schedule(DeadlineTask(fired, target), ms, TimeUnit.MILLISECONDS)
        try {
            return block()
        } catch (e: Exception) {
            // Only failures that happen after the deadline fired are rewrapped. The seconds are
            // integer-divided, so 20,500 ms reads as 20 s.
            if (fired.get()) {
                throw RuntimeException(
                    "$what: el dispositivo no respondió en " +
                        "${ms / 1000} s (sin papel, apagado o búfer lleno)",
                    e
                )
            }
            throw e
        } finally {
            // cancel(false) stops a pending timer but does not interrupt a close that has already
            // started.
            future.cancel(false)
        }
    }

    // Plazo de escritura = base (mínimo 10 s) + tiempo estimado según bytesPerMs, con tope de 3 min.
    private fun writeDeadlineMs(baseMs: Int, byteCount: Int, bytesPerMs: Long): Long {
        // The division is integer division on Long. For example, 2,000,000 Bluetooth bytes give
        // 10,000 + 250,000 = 260,000 ms, which is capped to 180,000.
        val estimatedMs = baseMs.toLong().coerceAtLeast(10_000L) + byteCount / bytesPerMs
        return estimatedMs.coerceAtMost(MAX_WRITE_DEADLINE_MS)
    }

    private const val MAX_WRITE_DEADLINE_MS = 3 * 60 * 1000L
    /**
     * This limit applies to each Bluetooth connect attempt; writes use writeDeadlineMs instead.
     */
    private const val BT_CONNECT_TIMEOUT_MS = 15_000L
}
