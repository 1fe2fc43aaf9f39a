/*
 * Turns incoming print bytes and a JSON job payload into bytes ready to send to a printer.
 * preparePrintBytes chooses a path from the render mode: pass the bytes through, render receipt
 * XML to text through ReceiptRenderer, or re-encode plain text with CRLF line endings in the
 * charset resolved from the printer encoding. applyPrintProfileBytes takes any byte array, such as
 * that result, and wraps it with hex prepend and append bytes and an optional ESC/POS cut. The
 * remaining functions parse hex, charset names, render modes and loosely typed integers, and no
 * state is kept between calls.
 */
package com.evlavex.deviceagent.print

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PrintUtils {

    /**
     * Only the first 5000 characters are checked; a match needs both the receipt open and close
     * tags, or an XML declaration at the very start plus an open tag, so leading whitespace before
     * "<?xml" fails the second rule.
     */
    fun looksLikeXmlReceipt(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        val t = if (text.length > 5000) text.substring(0, 5000) else text
        if (t.contains("<receipt") && t.contains("</receipt")) return true
        return t.startsWith("<?xml") && t.contains("<receipt")
    }

    /**
     * Applies the same two rules as looksLikeXmlReceipt directly to the first 5000 bytes, matching
     * ASCII tag bytes, which also match in UTF-8 input, without decoding first.
     */
    private fun looksLikeReceiptXmlBytes(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        val head = data.copyOfRange(0, minOf(5000, data.size))
        val receiptOpen = "<receipt".toByteArray(Charsets.US_ASCII)
        val receiptClose = "</receipt".toByteArray(Charsets.US_ASCII)
        val xmlDecl = "<?xml".toByteArray(Charsets.US_ASCII)
        val hasReceiptOpen = indexOfSubsequence(head, receiptOpen) >= 0
        val hasReceiptClose = indexOfSubsequence(head, receiptClose) >= 0
        if (hasReceiptOpen && hasReceiptClose) return true
        return startsWith(head, xmlDecl) && hasReceiptOpen
    }

    private fun startsWith(haystack: ByteArray, prefix: ByteArray): Boolean {
        if (haystack.size < prefix.size) return false
        for (i in prefix.indices) {
            if (haystack[i] != prefix[i]) return false
        }
        return true
    }

    /**
     * Naive search that tries every start offset; an empty needle counts as found at 0.
     */
    private fun indexOfSubsequence(haystack: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty()) return 0
        if (haystack.isEmpty() || haystack.size < needle.size) return -1
        val max = haystack.size - needle.size
        var i = 0
        while (i <= max) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
            i++
        }
        return -1
    }

    /**
     * The name exactly as given is tried first, then known aliases for the normalized key;
     * Charset.forName failures are swallowed, and UTF-8 is returned when nothing resolves.
     * Example: "CP_850" gives key "cp850", so "CP_850" is tried, then "IBM850" and the other
     * spellings.
     */
    fun resolveCharset(name: String?): Charset {
        val raw = (name ?: "").trim()
        if (raw.isEmpty()) return Charsets.UTF_8
        val key = raw.lowercase(Locale.ROOT).replace("_", "-").replace(" ", "")
        val candidates = linkedSetOf<String>()
        candidates.add(raw)
        when (key) {
            "cp850", "850", "ibm850" -> {
                candidates.add("IBM850")
                candidates.add("ibm850")
                candidates.add("cp850")
                candidates.add("Cp850")
            }
            "cp1252", "windows-1252", "windows1252" -> {
                candidates.add("windows-1252")
                candidates.add("Cp1252")
            }
            "latin1", "iso-8859-1", "iso8859-1" -> {
                candidates.add("ISO-8859-1")
                candidates.add("iso-8859-1")
            }
            "utf8", "utf-8" -> {
                candidates.add("UTF-8")
                candidates.add("utf-8")
            }
        }
        for (cand in candidates) {
            try { return Charset.forName(cand) } catch (_: Exception) {}
        }
        return Charsets.UTF_8
    }

    /**
     * Null means "auto", "escpos" is an alias for "raw", and any unknown value also becomes
     * "auto".
     */
    fun normalizeRenderMode(renderMode: String?): String {
        return when ((renderMode ?: "auto").trim().lowercase(Locale.ROOT)) {
            "raw", "escpos" -> "raw"
            "text" -> "text"
            else -> "auto"
        }
    }

    /**
     * Removes every "0x", turns commas, semicolons and line breaks into spaces, then joins the
     * tokens; non-hex characters are kept, which lets isLikelyHexString reject them.
     */
    fun cleanHexString(hexString: String): String {
        var clean = hexString.trim()
        if (clean.isEmpty()) return ""
        clean = clean.replace("0x", "", ignoreCase = true)
        clean = clean.replace(",", " ").replace(";", " ").replace("\n", " ").replace("\r", " ")
        clean = clean.replace(Regex("\\s+"), " ")
        clean = clean.trim()
        if (clean.contains(" ")) {
            clean = clean.split(" ").filter { it.isNotBlank() }.joinToString("")
        }
        return clean
    }

    /**
     * Odd-length strings still count as hex here, because hexToBytes pads them.
     */
    fun isLikelyHexString(value: String?): Boolean {
        if (value == null) return false
        val clean = cleanHexString(value)
        if (clean.isEmpty()) return false
        return clean.all { ch -> (ch in '0'..'9') || (ch in 'a'..'f') || (ch in 'A'..'F') }
    }

    /**
     * Cleans like cleanHexString, then also drops every non-hex character and left-pads odd
     * lengths with "0". Example: "0x1B, 0x64 3" becomes "1B643", then "01B643", giving bytes 01 B6
     * 43.
     */
    fun hexToBytes(hexString: String): ByteArray {
        var clean = hexString.trim()
        if (clean.isEmpty()) return ByteArray(0)
        clean = clean.replace("0x", "", ignoreCase = true)
        clean = clean.replace(",", " ").replace(";", " ").replace("\n", " ").replace("\r", " ")
        clean = clean.replace(Regex("\\s+"), " ")
        clean = clean.trim()
        if (clean.contains(" ")) {
            clean = clean.split(" ").filter { it.isNotBlank() }.joinToString("")
        }
        clean = clean.replace(Regex("[^0-9a-fA-F]"), "")
        if (clean.isEmpty()) return ByteArray(0)
        if (clean.length % 2 == 1) {
            clean = "0$clean"
        }
        return try {
            hexToBytesStrictEven(clean)
        } catch (_: Throwable) {
            ByteArray(0)
        }
    }

    /**
     * Each two-digit pair parses to 0..255, and toByte wraps values above 127 to negative bytes
     * with the same bit pattern.
     */
    private fun hexToBytesStrictEven(cleanEvenHex: String): ByteArray {
        val out = ByteArray(cleanEvenHex.length / 2)
        var oi = 0
        var i = 0
        while (i < cleanEvenHex.length) {
            val pair = cleanEvenHex.substring(i, i + 2)
            out[oi++] = pair.toInt(16).toByte()
            i += 2
        }
        return out
    }

    private fun escposFeedLines(n: Int): ByteArray {
        // Clamping keeps the count within one byte, so 300 feeds 255 lines, while zero or negative
        // values give no command.
        val lines = n.coerceIn(0, 255)
        if (lines <= 0) return ByteArray(0)
        // ESC d n  => print and feed n lines
        return byteArrayOf(0x1B, 0x64, lines.toByte())
    }

    /**
     * Only the listed partial words pick the GS V 'B' form; null, blank or any other type falls
     * back to GS V 'A', and any feed bytes come first.
     */
    private fun escposCutCommand(cutType: String?, feedLines: Int): ByteArray {
        val t = (cutType ?: "full").trim().lowercase(Locale.ROOT)
        val feed = if (feedLines > 0) escposFeedLines(feedLines) else ByteArray(0)

        val partialTypes = setOf("partial", "part", "half", "parcial")
        val isPartial = partialTypes.contains(t)

        val cut = if (isPartial) byteArrayOf(0x1D, 0x56, 0x42, 0x00) else byteArrayOf(0x1D, 0x56, 0x41, 0x00)

        return feed + cut
    }

    private fun normalizeNewlinesToCrlf(text: String): String {
        // Handle mixed newlines: convert CRLF and lone CR into LF, then LF into CRLF
        return text.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n")
    }

    /**
     * Fractional numbers are truncated, so 2.9 gives 2, but a string such as "2.9" fails
     * toIntOrNull and yields the default.
     */
    private fun parseIntAny(value: Any?, default: Int): Int {
        if (value == null || value == JSONObject.NULL) return default
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Number -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull() ?: default
            else -> default
        }
    }

    /**
     * optString returns an empty string for absent keys, so the first key present with content
     * wins.
     */
    private fun firstNonBlank(vararg vals: String): String {
        for (v in vals) {
            if (!v.isBlank()) return v
        }
        return ""
    }

    /**
     * Prepares bytes for printing according to the render mode. In "raw" mode the bytes are returned as-is.
     * Receipt XML (from the payload or from the raw bytes) is rendered to text; in "text" mode the bytes
     * are re-encoded with normalized line endings.
     */
    @Throws(JSONException::class)
    fun preparePrintBytes(
        rawBytes: ByteArray,
        payload: JSONObject,
        printerEncoding: String?,
        renderMode: String?,
        receiptWidthCharsOverride: Int? = null,
    ): ByteArray {
        // Raw mode skips the payload and charset entirely.
        val mode = normalizeRenderMode(renderMode)
        if (mode == "raw") return rawBytes

        val enc = (printerEncoding ?: "").trim()
        val charset = resolveCharset(enc)

        // "receipt" takes priority over "xml_receipt", and a JSON null counts as absent.
        val receiptVal: Any? = run {
            val r = payload.opt("receipt")
            if (r != null && r != JSONObject.NULL) r
            else {
                val x = payload.opt("xml_receipt")
                if (x != null && x != JSONObject.NULL) x else null
            }
        }
        if (receiptVal != null) {
            // JSON receipts are printed as indented JSON text rather than being rendered.
            when (receiptVal) {
                is JSONObject -> return (receiptVal.toString(2) + "\r\n\r\n").toByteArray(charset)
                is JSONArray -> return (receiptVal.toString(2) + "\r\n\r\n").toByteArray(charset)
            }
            // El XML se pasa al renderer como bytes UTF-8.
            val xmlBytes = receiptVal.toString().toByteArray(Charsets.UTF_8)
            // A blank rendering falls through to checking rawBytes itself.
            val rendered = ReceiptRenderer.renderReceiptXmlToText(xmlBytes, receiptWidthCharsOverride)
            if (rendered.isNotBlank()) {
                return (normalizeNewlinesToCrlf(rendered) + "\r\n\r\n").toByteArray(charset)
            }
        }

        // Runs in both auto and text modes when the payload gave no usable receipt.
        if (looksLikeReceiptXmlBytes(rawBytes)) {
            val rendered = ReceiptRenderer.renderReceiptXmlToText(rawBytes, receiptWidthCharsOverride)
            if (rendered.isNotBlank()) {
                return (normalizeNewlinesToCrlf(rendered) + "\r\n\r\n").toByteArray(charset)
            }
        }

        // Input is always decoded as UTF-8 whatever printerEncoding says; only the output uses the
        // resolved charset, and this path adds one trailing CRLF where receipts get two.
        if (mode == "text") {
            // Aplicar solo normalización simple
            val raw = runCatching { String(rawBytes, Charsets.UTF_8) }.getOrDefault("")
            // Convertir CRLF y CR a LF, luego a CRLF
            val normalized = raw.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n")
            return (normalized + "\r\n").toByteArray(charset)
        }

        // Auto mode without anything that looks like a receipt returns the input unchanged.
        return rawBytes
    }

    /**
     * Apply print profile extensions without assuming content semantics.
     * Supports prepend/append as hex, and a structured cut command spec.
     */
    @Throws(IOException::class)
    fun applyPrintProfileBytes(base: ByteArray, printProfile: JSONObject?): ByteArray {
        // Without a profile the input array itself is returned.
        if (printProfile == null) return base

        // prepend/append
        val prependHex = firstNonBlank(
            printProfile.optString("prepend_hex"),
            printProfile.optString("append_before_hex"),
            printProfile.optString("prepend")
        )
        // The prepend and append values each come from the first non-blank of three alternative
        // key names.
        val appendHex = firstNonBlank(
            printProfile.optString("append_hex"),
            printProfile.optString("append_after_hex"),
            printProfile.optString("append")
        )

        // hexToBytes returns an empty array for input with no hex digits, so such a value adds
        // nothing instead of failing.
        val prepend = if (prependHex.isNotBlank()) hexToBytes(prependHex) else ByteArray(0)
        val append = if (appendHex.isNotBlank()) hexToBytes(appendHex) else ByteArray(0)

        // Writing an array to ByteArrayOutputStream is declared to throw IOException, which is why
        // this function declares it too.
        val stream = ByteArrayOutputStream()
        if (prepend.isNotEmpty()) stream.write(prepend)
        stream.write(base)

        // cut command support:
        // - object spec: { "type": ..., "hex": "...", "command_hex": "..." }
        // - string spec: the cut type
        // - "feed_lines_before_cut" (int) sets the feed before the cut
        val cutVal = printProfile.opt("cut")
        // Strings, booleans and numbers are all accepted here; anything unparseable means no feed.
        val feedLines = parseIntAny(printProfile.opt("feed_lines_before_cut"), 0)

        // Si el perfil ya trae bytes para agregar al final, no se agrega el comando de corte.
        val alreadyHasExplicitAppend = append.isNotEmpty()
        // For an object spec, "hex" or "command_hex" overrides the generated command and its feed;
        // otherwise "type" defaults to a full cut. Any other value, such as true, is stringified
        // and ends up as a full cut. Example: "partial" with feed 3 gives 1B 64 03 1D 56 42 00.
        val computedCut: ByteArray = if (cutVal == null || cutVal == JSONObject.NULL) {
            ByteArray(0)
        } else if (cutVal is JSONObject) {
            val hex = firstNonBlank(
                cutVal.optString("hex"),
                cutVal.optString("command_hex"),
            )
            if (hex.isNotBlank()) hexToBytes(hex)
            else escposCutCommand(cutVal.optString("type", "full"), feedLines)
        } else if (cutVal is String) {
            escposCutCommand(cutVal, feedLines)
        } else {
            escposCutCommand(cutVal.toString(), feedLines)
        }
        // A non-empty append suppresses the cut even when one was configured, so the append bytes
        // have to include any cut they need.
        if (!alreadyHasExplicitAppend && computedCut.isNotEmpty()) stream.write(computedCut)

        if (append.isNotEmpty()) stream.write(append)

        // The order of the output is prepend, base, then either the cut or the append bytes.
        return stream.toByteArray()
    }
}
