package com.evlavex.deviceagent.service

import android.app.Service
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.print.DevicePrinter
import com.evlavex.deviceagent.print.EscPosRasterRenderer
import com.evlavex.deviceagent.print.PrintUtils
import com.evlavex.deviceagent.scan.NetworkScanner
import org.json.JSONObject

// Print-preparation helpers of AgentForegroundService: choosing raster sizes and write timings
// from a printer profile, building the print log entry, and matching enabled devices against
// candidate identifiers.
//
// Members used here, declared in other parts of the class:
//   private fun extractJobRawBytes(jobObj: JSONObject, payload: JSONObject): ByteArray
//   private fun firstNonBlank(vararg values: String?): String?
//   private fun deviceFromLocalId(localId: String): DeviceInfo
//   private fun JSONObject.optText(key: String): String?
//   private class PreparedPrintBytes
class AgentForegroundService : Service() {
    companion object {
        private const val DEFAULT_RASTER_WIDTH_DOTS = 576

        private const val DEFAULT_RASTER_THRESHOLD = 180

        private const val DEFAULT_RASTER_BAND_ROWS = 192

        private const val DEFAULT_PDF_TILE_HEIGHT_DOTS = 4096

        private const val MAX_RASTER_WIDTH_DOTS = 832
    }

    private fun preparePrintBytesForDevice(
        device: DeviceInfo,
        jobObj: JSONObject,
        payload: JSONObject,
        printProfile: JSONObject?,
        printerEncoding: String?,
        renderMode: String?,
        receiptWidthCharsOverride: Int?
    ): PreparedPrintBytes {
        val raw = extractJobRawBytes(jobObj, payload)
        val mimetype = firstNonBlank(
            payload.optText("mimetype"),
            payload.optText("mime"),
            jobObj.optText("mimetype"),
            jobObj.optText("mime")
        )
        val filename = firstNonBlank(
            payload.optText("file_name"),
            payload.optText("filename"),
            jobObj.optText("file_name"),
            jobObj.optText("filename")
        )

        // Raster sizes are resolved only for raw-capable devices. Every other device, and any
        // payload that is neither PDF nor image, goes through the text/raw path without raster
        // fields.
        if (DevicePrinter.canPrintRaw(device)) {
            val rasterWidthDots = resolveRasterWidthDots(printProfile, receiptWidthCharsOverride)
            val rasterThreshold = resolveRasterThreshold(printProfile)
            val rasterBandRows = resolveRasterBandRows(printProfile)
            val pdfTileHeightDots = resolvePdfTileHeightDots(printProfile)

            // PDF detection runs before image detection, so a payload matching both is rendered as
            // PDF.
            if (EscPosRasterRenderer.looksLikePdf(raw, mimetype, filename)) {
                val rendered = EscPosRasterRenderer.renderPdfToEscPos(
                    context = applicationContext,
                    pdfBytes = raw,
                    maxWidthDots = rasterWidthDots,
                    threshold = rasterThreshold,
                    bandRows = rasterBandRows,
                    pdfTileHeightDots = pdfTileHeightDots
                )
                return PreparedPrintBytes(
                    bytes = rendered,
                    inputBytes = raw.size,
                    sourceKind = "pdf_escpos_raster",
                    rasterWidthDots = rasterWidthDots,
                    rasterThreshold = rasterThreshold,
                    rasterBandRows = rasterBandRows,
                    pdfTileHeightDots = pdfTileHeightDots
                )
            }

            if (EscPosRasterRenderer.looksLikeImage(raw, mimetype, filename)) {
                val rendered = EscPosRasterRenderer.renderImageToEscPos(
                    imageBytes = raw,
                    maxWidthDots = rasterWidthDots,
                    threshold = rasterThreshold,
                    bandRows = rasterBandRows
                )
                return PreparedPrintBytes(
                    bytes = rendered,
                    inputBytes = raw.size,
                    sourceKind = "image_escpos_raster",
                    rasterWidthDots = rasterWidthDots,
                    rasterThreshold = rasterThreshold,
                    rasterBandRows = rasterBandRows
                )
            }
        }

        return PreparedPrintBytes(
            bytes = PrintUtils.preparePrintBytes(raw, payload, printerEncoding, renderMode, receiptWidthCharsOverride),
            inputBytes = raw.size,
            sourceKind = "raw_or_text"
        )
    }

    private fun resolveRasterWidthDots(printProfile: JSONObject?, receiptWidthCharsOverride: Int?): Int {
        listOf(
            "escpos_printer_width_px",
            "printer_width_px",
            "physical_width_px",
            "escpos_pdf_width_px",
            "raster_width_dots",
            "image_width_dots",
            "max_width_dots",
            "paper_width_dots"
        ).forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            // The first positive key in list order wins and is clamped to 128..832, so 1000
            // becomes 832 and 100 becomes 128. Zero, negative or unparsable values fall through to
            // the next key.
            if (value > 0) return value.coerceIn(128, MAX_RASTER_WIDTH_DOTS)
        }

        // When "paper_width_mm" is present it is used even if it is zero or invalid, and
        // "target_paper_width_mm" is then ignored.
        val paperWidthMm = optIntAny(
            if (printProfile?.has("paper_width_mm") == true) printProfile.opt("paper_width_mm")
            else printProfile?.opt("target_paper_width_mm"),
            0
        )
        if (paperWidthMm > 0) {
            // Worked values: 58 mm gives 384, 80 mm gives 576 and 112 mm gives 832. Anything wider
            // than 120 mm drops back to the 576 default rather than the maximum.
            return when {
                paperWidthMm <= 60 -> 384
                paperWidthMm <= 90 -> 576
                paperWidthMm <= 120 -> MAX_RASTER_WIDTH_DOTS
                else -> DEFAULT_RASTER_WIDTH_DOTS
            }
        }

        // A null override is treated as 48 characters, so it yields 576. A width of 32 characters
        // or fewer yields 384.
        return if ((receiptWidthCharsOverride ?: 48) <= 32) 384 else DEFAULT_RASTER_WIDTH_DOTS
    }

    private fun resolveRasterThreshold(printProfile: JSONObject?): Int {
        listOf("escpos_threshold", "image_threshold", "raster_threshold", "bitmap_threshold").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) return value.coerceIn(32, 240)
        }
        return DEFAULT_RASTER_THRESHOLD
    }

    private fun resolveRasterBandRows(printProfile: JSONObject?): Int {
        val fastMode = isFastPrintStream(printProfile)
        listOf("escpos_band_rows", "raster_band_rows", "image_band_rows", "band_rows").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) {
                val safeValue = value.coerceIn(24, 2048)
                // In fast mode an explicit band height is raised to at least 192, so 48 becomes
                // 192. The default is returned unchanged in either mode.
                return if (fastMode) safeValue.coerceAtLeast(192) else safeValue
            }
        }
        return DEFAULT_RASTER_BAND_ROWS
    }

    private fun resolvePdfTileHeightDots(printProfile: JSONObject?): Int {
        listOf("escpos_pdf_tile_height_dots", "pdf_tile_height_dots", "raster_tile_height_dots").forEach { key ->
            val value = optIntAny(printProfile?.opt(key), 0)
            if (value > 0) return value.coerceIn(512, 8192)
        }
        return DEFAULT_PDF_TILE_HEIGHT_DOTS
    }

    private fun resolvePrintWriteOptions(printProfile: JSONObject?): DevicePrinter.PrintWriteOptions {
        val fastMode = isFastPrintStream(printProfile)
        // These defaults apply only when no key below is present. Safe mode starts from
        // 4096/1024-byte chunks, an 8 ms gap and a 180 ms final wait, and fast mode uses 32 KiB/4
        // KiB chunks and no waits.
        val defaultUsbChunk = if (fastMode) 32 * 1024 else 4096
        val defaultBtChunk = if (fastMode) 4 * 1024 else 1024
        val defaultChunkDelay = if (fastMode) 0 else 8
        val defaultFinalDelay = if (fastMode) 0 else 180

        var chunkBytes = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_write_chunk_bytes",
                "escpos_spool_chunk_bytes",
                "raster_write_chunk_bytes",
                "write_chunk_bytes"
            ),
            defaultUsbChunk
        ).coerceIn(512, 1024 * 1024)
        // Fast mode raises a profile value below 32 KiB back up to 32 KiB, so 4096 from the
        // profile still becomes 32768. Chunk delay is forced to 0 and the final delay is capped at
        // 100 ms below.
        if (fastMode) chunkBytes = chunkBytes.coerceAtLeast(32 * 1024)

        var bluetoothChunkBytes = resolveIntFromKeys(
            printProfile,
            listOf("bluetooth_write_chunk_bytes", "bt_write_chunk_bytes", "escpos_bluetooth_chunk_bytes"),
            defaultBtChunk
        ).coerceIn(512, 1024 * 1024)
        if (fastMode) bluetoothChunkBytes = bluetoothChunkBytes.coerceAtLeast(4 * 1024)

        var chunkDelayMs = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_chunk_delay_ms",
                "escpos_band_delay_ms",
                "raster_chunk_delay_ms",
                "spool_chunk_delay_ms",
                "bluetooth_chunk_delay_ms"
            ),
            defaultChunkDelay
        ).coerceIn(0, 2000)
        if (fastMode) chunkDelayMs = 0

        var finalDelayMs = resolveIntFromKeys(
            printProfile,
            listOf(
                "escpos_final_delay_ms",
                "escpos_after_suffix_delay_ms",
                "raster_final_delay_ms",
                "spool_final_delay_ms",
                "bluetooth_final_delay_ms"
            ),
            defaultFinalDelay
        ).coerceIn(0, 30000)
        if (fastMode) finalDelayMs = finalDelayMs.coerceAtMost(100)

        val flushEveryChunk = resolveBoolFromKeys(
            printProfile,
            listOf("bluetooth_flush_every_chunk", "escpos_flush_every_chunk", "flush_every_chunk"),
            !fastMode
        )

        return DevicePrinter.PrintWriteOptions(
            chunkBytes = chunkBytes,
            bluetoothChunkBytes = bluetoothChunkBytes,
            chunkDelayMs = chunkDelayMs,
            finalDelayMs = finalDelayMs,
            flushEveryChunk = flushEveryChunk
        )
    }

    private fun buildPrintMinilog(
        device: DeviceInfo,
        prepared: PreparedPrintBytes,
        finalBytes: Int,
        writeOptions: DevicePrinter.PrintWriteOptions
    ): JSONObject = JSONObject()
        .put("device_local_id", device.localId)
        .put("device_type", device.type)
        .put("interface", device.iface ?: "")
        .put("source_kind", prepared.sourceKind)
        .put("input_bytes", prepared.inputBytes)
        .put("output_bytes", finalBytes)
        .put("raw_print_supported", DevicePrinter.canPrintRaw(device))
        .put("raster_width_dots", prepared.rasterWidthDots)
        .put("raster_threshold", prepared.rasterThreshold)
        .put("raster_band_rows", prepared.rasterBandRows)
        .put("pdf_tile_height_dots", prepared.pdfTileHeightDots)
        .put("write_chunk_bytes", writeOptions.chunkBytesFor(device))
        .put("chunk_delay_ms", writeOptions.chunkDelayMs)
        .put("final_delay_ms", writeOptions.finalDelayMs)
        .put("flush_every_chunk", writeOptions.flushEveryChunk)

    private fun isFastPrintStream(printProfile: JSONObject?): Boolean {
        // A missing profile counts as fast streaming. Any safe-mode key set to true wins over
        // every fast-mode key, and after that the first fast-mode key present decides, with an
        // unparsable value read as true.
        if (printProfile == null) return true
        listOf(
            "escpos_safe_stream_mode",
            "escpos_conservative_stream",
            "escpos_force_flow_control",
            "raster_safe_stream_mode",
            "spool_safe_stream_mode"
        ).forEach { key ->
            if (printProfile.has(key) && optBoolAny(printProfile.opt(key), false)) return false
        }
        listOf("escpos_fast_mode", "escpos_fast_stream", "raster_fast_mode", "spool_fast_mode").forEach { key ->
            if (printProfile.has(key)) return optBoolAny(printProfile.opt(key), true)
        }
        return true
    }

    private fun resolveIntFromKeys(printProfile: JSONObject?, keys: List<String>, fallback: Int): Int {
        if (printProfile == null) return fallback
        for (key in keys) {
            // The first key present and non-null decides, even if its value cannot be parsed. In
            // that case the fallback is returned and later keys are never consulted.
            if (printProfile.has(key) && !printProfile.isNull(key)) return optIntAny(printProfile.opt(key), fallback)
        }
        return fallback
    }

    private fun resolveBoolFromKeys(printProfile: JSONObject?, keys: List<String>, fallback: Boolean): Boolean {
        if (printProfile == null) return fallback
        for (key in keys) {
            if (printProfile.has(key) && !printProfile.isNull(key)) return optBoolAny(printProfile.opt(key), fallback)
        }
        return fallback
    }

    private fun optIntAny(value: Any?, fallback: Int): Int =
        when (value) {
            null, JSONObject.NULL -> fallback
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Number -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull() ?: fallback
            else -> fallback
        }

    private fun optBoolAny(value: Any?, fallback: Boolean): Boolean =
        when (value) {
            null, JSONObject.NULL -> fallback
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes", "si", "sí", "on", "y" -> true
                "0", "false", "no", "off", "n" -> false
                else -> fallback
            }
            else -> fallback
        }

    private fun resolveTargetDevice(
        candidates: List<String>,
        enabled: Collection<String>,
        selectedSnapshotMap: Map<String, DeviceInfo>,
        manualMap: Map<String, DeviceInfo>
    ): DeviceInfo? {
        // Each id resolves from the selected snapshot first, then the manual map, then the id
        // itself. After normalizing, duplicates by localId keep the first occurrence.
        val enabledDevices = enabled.map { localId ->
            selectedSnapshotMap[localId] ?: manualMap[localId] ?: deviceFromLocalId(localId)
        }.map(NetworkScanner::normalizeDevice).distinctBy { it.localId }

        if (enabledDevices.isEmpty()) return null

        val normalizedCandidates = candidates
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .map(::normalizeIdentifier)

        // Candidate order takes priority over device order, so the earliest candidate that matches
        // any alias picks the device.
        for (candidate in normalizedCandidates) {
            enabledDevices.firstOrNull { candidate in deviceAliases(it) }?.let { return it }
        }

        // No explicit match: fall back to the only printer-capable device, if there is exactly one.
        val printableDevices = enabledDevices.filter { it.type.equals("printer", true) || DevicePrinter.canPrintRaw(it) }
        if (printableDevices.size == 1) return printableDevices.first()
        return null
    }

    /**
     * Every alias is trimmed and lowercased, like the candidates, so the "IP:" and "ZKLAN:" forms
     * match case-insensitively. Blank values are skipped.
     */
    private fun deviceAliases(device: DeviceInfo): Set<String> = linkedSetOf<String>().apply {
        fun add(value: String?) {
            val normalized = normalizeIdentifier(value)
            if (normalized.isNotEmpty()) this.add(normalized)
        }

        add(device.localId)
        add(device.name)
        add(device.ipPort)
        add(device.iface)

        val parsed = NetworkScanner.parseHostPort(device.localId, device.ipPort)
        val host = parsed?.first
        val port = parsed?.second
        add(host)
        // The combined host:port forms are added only when both parts were parsed from the device.
        if (!host.isNullOrBlank() && port != null) {
            add("$host:$port")
            add("IP:$host:$port")
            add("ZKLAN:$host:$port")
        }

        val caps = device.capabilities
        add(caps["ip"]?.toString())
        add(caps["host"]?.toString())
        add(caps["address"]?.toString())
        add(caps["ip_port"]?.toString())
    }

    private fun normalizeIdentifier(value: String?): String =
        value?.trim()?.lowercase().orEmpty()

    private fun pickEnabledLocalId(candidates: List<String>, enabled: Collection<String>): String? {
        // First pass: exact, case-sensitive match of the trimmed candidate against enabled ids.
        for (id in candidates) {
            val key = id.trim()
            if (key.isEmpty()) continue
            if (enabled.contains(key)) return key
        }

        val ipRegex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        for (id in candidates) {
            val key = id.trim()
            if (!ipRegex.matches(key)) continue
            // A bare address matches an enabled "IP:" or "ZKLAN:" id on any port. The first such
            // id in the collection's iteration order is returned.
            val hit = enabled.firstOrNull { itKey ->
                itKey.equals(key, ignoreCase = true) ||
                        itKey.startsWith("IP:$key:", ignoreCase = true) ||
                        itKey.startsWith("ZKLAN:$key:", ignoreCase = true)
            }
            if (hit != null) return hit
        }

        for (id in candidates) {
            val key = id.trim()
            // Only "address:port" candidates are tried here, and the port must match exactly.
            val parts = key.split(":")
            if (parts.size != 2) continue
            if (!ipRegex.matches(parts[0])) continue
            val ip = parts[0]
            val port = parts[1]
            val hit = enabled.firstOrNull { itKey ->
                itKey.equals(key, ignoreCase = true) ||
                        itKey.equals("IP:$ip:$port", ignoreCase = true) ||
                        itKey.equals("ZKLAN:$ip:$port", ignoreCase = true)
            }
            if (hit != null) return hit
        }

        // With no enabled match, the first candidate is returned untrimmed even though it is not
        // enabled. An empty list yields null.
        return candidates.firstOrNull()
    }

}
