/*
 * Turns receipt XML bytes into plain monospace text, one output line per string joined with
 * newlines. renderReceiptXmlToText decodes the bytes, cuts out the receipt element, parses it with
 * DOCTYPE and external entities disabled, and falls back to regex tag stripping when parsing
 * fails. The parsed tree goes to walk, which recurses through elements and appends lines to one
 * shared list. Line elements go through formatLeftRightLine and wrapLikeTextwrap, and value
 * elements through BigDecimal formatting. The width and the default value-decimals are resolved
 * once at the root and passed down unchanged.
 */
package com.evlavex.deviceagent.print

import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Holds only constants, so each call works on its own arguments and local state.
 */
object ReceiptRenderer {

    /**
     * Used when neither the caller nor the root width attribute gives a positive number.
     */
    private const val DEFAULT_WIDTH = 40
    private const val DEFAULT_VALUE_DECIMALS = 2

    /**
     * Render RECEIPT XML to plain text (monospace).
     *
     * - Si [forcedWidthChars] viene seteado, se usa como ancho final.
     * - Si no viene, se usa el ancho definido en XML (width="...") o default.
     */
    fun renderReceiptXmlToText(
        xmlBytes: ByteArray,
        forcedWidthChars: Int? = null
    ): String {
        if (xmlBytes.isEmpty()) return ""

        // A decoding failure yields an empty string, which still goes through extraction and
        // parsing.
        val decoded = runCatching { String(xmlBytes, Charsets.UTF_8) }.getOrElse { "" }
        val raw = extractReceiptXml(decoded)

        val xml = sanitizeXml(raw)
        // The fallback strips tags from the unsanitized extracted text, not from the sanitized
        // copy.
        val doc = parseXmlSafe(xml) ?: return fallbackStripTags(raw)

        val root = doc.documentElement ?: return ""
        // A missing attribute comes back as an empty string, so toIntOrNull gives null and the
        // default applies.
        val widthFromXml = root.getAttribute("width").toIntOrNull()

        // Example: forced 32 with XML width 48 gives 32. Forced 0 with width "abc" gives 40.
        val width = when {
            forcedWidthChars != null && forcedWidthChars > 0 -> forcedWidthChars
            widthFromXml != null && widthFromXml > 0 -> widthFromXml
            else -> DEFAULT_WIDTH
        }

        // This becomes the decimal count for every value element that has no value-decimals
        // attribute of its own.
        val valueDecDefault = root.getAttribute("value-decimals").toIntOrNull() ?: DEFAULT_VALUE_DECIMALS

        val lines = ArrayList<String>(256)
        val rootAlign = root.getAttribute("align").ifBlank { "left" }
        // The root goes through walk like any other element, so its own tag is dispatched too.
        walk(root, lines, width, rootAlign, defaultIndent = 0, inCashier = false, valueDecimalsDefault = valueDecDefault)

        // quitar líneas vacías al inicio y al final
        while (lines.isNotEmpty() && lines.last().trim().isEmpty()) lines.removeAt(lines.size - 1)
        // Only whitespace-only lines at the ends are removed. Blank lines between content, such as
        // from br, are kept.
        while (lines.isNotEmpty() && lines.first().trim().isEmpty()) lines.removeAt(0)

        return lines.joinToString("\n")
    }

    /**
     * Dispatches on the lowercased tag name. Alignment is inherited from parent to child, and the
     * cashier flag stays set for a whole subtree once any ancestor's class contains "cashier". The
     * defaultIndent is passed down unchanged, so only a line's own indent attribute changes
     * indentation.
     */
    private fun walk(
        elem: Element,
        out: MutableList<String>,
        width: Int,
        defaultAlign: String,
        defaultIndent: Int,
        inCashier: Boolean,
        valueDecimalsDefault: Int
    ) {
        val tag = elem.tagName.lowercase()
        val cls = elem.getAttribute("class")?.lowercase() ?: ""
        val isCashier = inCashier || cls.contains("cashier")
        val align = (elem.getAttribute("align")?.trim() ?: "").ifBlank { defaultAlign }

        when (tag) {
            "line" -> {
                // A negative or non-numeric indent is handled later: non-numeric falls back to the
                // default, and negative is clamped to 0 in formatLeftRightLine.
                val indent = elem.getAttribute("indent")?.trim()?.toIntOrNull() ?: defaultIndent
                val left = directChildByTag(elem, "left")
                val right = directChildByTag(elem, "right")

                // A direct pre child is taken verbatim. Otherwise the side's text is rendered with
                // value formatting and entity decoding.
                val leftTxt = left?.let { l -> directChildByTag(l, "pre")?.let { (it.textContent ?: "").trimEnd() } ?: extractText(l, valueDecimalsDefault) } ?: ""
                val rightTxt = right?.let { r -> directChildByTag(r, "pre")?.let { (it.textContent ?: "").trimEnd() } ?: extractText(r, valueDecimalsDefault) } ?: ""

                // This can add several lines when the left text has to wrap.
                out.addAll(formatLeftRightLine(leftTxt, rightTxt, width, indent))
            }

            "br" -> out.add("")

            "pre" -> {
                // Pre text is neither wrapped nor aligned. Each line is only right-trimmed, so it
                // may be wider than width.
                val raw = elem.textContent ?: ""
                if (raw.isNotEmpty()) {
                    for (ln in raw.replace("\r\n", "\n").replace("\r", "\n").split("\n")) {
                        out.add(ln.trimEnd())
                    }
                }
            }

            "img" -> { /* ignore */ }

            else -> {
                // Leaf element: its text is trimmed, whitespace runs are collapsed to one space,
                // and the result is aligned to width.
                if (!hasElementChildren(elem)) {
                    val text = (elem.textContent ?: "").trim()
                    if (text.isNotEmpty()) {
                        // Cashier content is always left-aligned, whatever align says.
                        val effectiveAlign = if (isCashier) "left" else align
                        val t = normalizeSpaces(text)
                        out.add(
                            when (effectiveAlign.lowercase()) {
                                "center", "centre", "centrado" -> padCenter(t, width)
                                "right", "derecha" -> padRight(t, width)
                                else -> t
                            }
                        )
                    }
                } else {
                    // Only element children are visited. Text sitting directly beside child
                    // elements is not emitted.
                    val kids = elem.childNodes
                    for (i in 0 until kids.length) {
                        val n = kids.item(i)
                        if (n.nodeType == Node.ELEMENT_NODE) {
                            walk(n as Element, out, width, align, defaultIndent, isCashier, valueDecimalsDefault)
                        }
                    }
                }
            }
        }
    }

    private fun hasElementChildren(el: Element): Boolean {
        val kids = el.childNodes
        for (i in 0 until kids.length) {
            if (kids.item(i).nodeType == Node.ELEMENT_NODE) return true
        }
        return false
    }

    /**
     * Returns the first direct child whose tag matches, ignoring case, or null. Grandchildren are
     * not searched.
     */
    private fun directChildByTag(parent: Element, tag: String): Element? {
        val kids = parent.childNodes
        for (i in 0 until kids.length) {
            val n = kids.item(i)
            if (n.nodeType == Node.ELEMENT_NODE) {
                val e = n as Element
                if (e.tagName.equals(tag, ignoreCase = true)) return e
            }
        }
        return null
    }

    private fun extractText(el: Element, valueDecimalsDefault: Int): String {
        return htmlUnescape(renderNode(el, valueDecimalsDefault))
    }

    /**
     * Concatenates text and CDATA in document order and replaces each value element with its
     * formatted number. Comments and other node types contribute nothing.
     */
    private fun renderNode(n: Node, valueDecimalsDefault: Int): String {
        return when (n.nodeType) {
            Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> n.nodeValue ?: ""
            Node.ELEMENT_NODE -> {
                val e = n as Element
                when (e.tagName.lowercase()) {
                    "value" -> formatValue(e, valueDecimalsDefault)
                    else -> {
                        val sb = StringBuilder()
                        val kids = e.childNodes
                        for (i in 0 until kids.length) sb.append(renderNode(kids.item(i), valueDecimalsDefault))
                        sb.toString()
                    }
                }
            }
            else -> ""
        }
    }

    /**
     * Example with decimals 2: "12.345" gives "12.35" (HALF_UP). With autoint on, "15.00" gives
     * "15", "1E+2" gives "100" and "15.5" gives "15.50". Text that BigDecimal cannot parse, such
     * as "$12", is returned trimmed but unchanged. Negative decimals are treated as 0.
     */
    private fun formatValue(el: Element, valueDecimalsDefault: Int): String {
        val raw = (el.textContent ?: "").trim()
        if (raw.isEmpty()) return ""

        val decimals = el.getAttribute("value-decimals")?.trim()?.toIntOrNull() ?: valueDecimalsDefault
        val autoIntAttr = el.getAttribute("value-autoint")?.trim() ?: ""
        // The accepted true values are "1", "true", "yes", "on" and "si", with case ignored except
        // for "1".
        val autoInt =
            autoIntAttr == "1" ||
                    autoIntAttr.equals("true", true) ||
                    autoIntAttr.equals("yes", true) ||
                    autoIntAttr.equals("on", true) ||
                    autoIntAttr.equals("si", true)

        return try {
            val bd = BigDecimal(raw)
            if (autoInt) {
                val stripped = bd.stripTrailingZeros()
                // This return leaves formatValue directly, so whole numbers skip the decimals
                // setting.
                if (stripped.scale() <= 0) return stripped.setScale(0, RoundingMode.HALF_UP).toPlainString()
                stripped.setScale(decimals.coerceAtLeast(0), RoundingMode.HALF_UP).toPlainString()
            } else {
                bd.setScale(decimals.coerceAtLeast(0), RoundingMode.HALF_UP).toPlainString()
            }
        } catch (_: Exception) {
            raw
        }
    }

    // -------- Layout / Align --------

    private fun normalizeSpacesPreserve(s: String?): String {
        if (s == null) return ""
        // Every line break ends up as a single space and the result is trimmed. Runs of spaces
        // within a line are kept: "a  \n  b" gives "a b", while "a   b" stays as it is.
        return s.replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("[ \\t]+\n"), "\n")
            .replace(Regex("\n[ \\t]+"), "\n")
            .replace(Regex("\n+"), "\n")
            .replace("\n", " ")
            .replace("\t", " ")
            .trim()
    }

    /**
     * Unlike normalizeSpacesPreserve, this collapses every whitespace run to one space.
     */
    private fun normalizeSpaces(s: String): String =
        normalizeSpacesPreserve(s).replace(Regex("\\s+"), " ").trim()

    /**
     * Example with width 20, indent 2, "Total" and "9.99": w is 18 and pad is 9, giving "  Total"
     * followed by nine spaces and "9.99". When the text does not fit, the left side wraps. The
     * right text stays on the first line, and continuation lines hold only left text with the
     * indent.
     */
    private fun formatLeftRightLine(left: String, right: String, width: Int, indent: Int): List<String> {
        val l = normalizeSpacesPreserve(left)
        val r = normalizeSpacesPreserve(right)

        val pre = " ".repeat(indent.coerceAtLeast(0))
        val w = (width - indent.coerceAtLeast(0)).coerceAtLeast(1)

        if (l.isEmpty() && r.isEmpty()) return listOf("")
        if (r.isEmpty()) return listOf(pre + l)
        if (l.isEmpty()) return listOf(pre + padRight(r, w))

        val pad = w - l.length - r.length
        if (pad >= 1) return listOf(pre + l + " ".repeat(pad) + r)

        // Keeps room for the right text plus one separating space. Example: w 18 and right
        // "123.45" leave 11 columns for the left.
        val wrapWidth = (w - r.length - 1)
        // When the right text takes the whole width, the left goes on its own line and the right
        // goes right-aligned on the next line.
        if (wrapWidth <= 0) return listOf(pre + l, pre + padRight(r, w))

        val wrapped = wrapLikeTextwrap(l, wrapWidth)
        if (wrapped.isEmpty()) return listOf(pre + l, pre + padRight(r, w))

        val out = ArrayList<String>(maxOf(2, wrapped.size))

        val first = wrapped.first()
        // The clamp keeps at least one space between the left and right text.
        var padFirst = w - first.length - r.length
        if (padFirst < 1) padFirst = 1
        out.add(pre + first + " ".repeat(padFirst) + r)

        for (idx in 1 until wrapped.size) out.add(pre + wrapped[idx])
        return out
    }

    /**
     * Greedy word wrap: words join the current line while they fit, and longer words are split
     * with breakLongWord. Example: "Coffee with milk" at width 10 gives "Coffee" and "with milk".
     */
    private fun wrapLikeTextwrap(text: String, width: Int): List<String> {
        val w = width.coerceAtLeast(1)
        val norm = text.replace(Regex("\\s+"), " ").trim()
        if (norm.isEmpty()) return emptyList()

        val words = norm.split(" ")
        val lines = ArrayList<String>()
        val cur = StringBuilder()

        fun flush() {
            if (cur.isNotEmpty()) {
                lines.add(cur.toString())
                cur.setLength(0)
            }
        }

        for (word in words) {
            if (word.isEmpty()) continue
            if (word.length > w) {
                flush()
                val parts = breakLongWord(word, w)
                if (parts.isNotEmpty()) {
                    // the last fragment stays open so following words can join it
                    for (i in 0 until parts.size - 1) lines.add(parts[i])
                    cur.append(parts.last())
                }
                continue
            }
            if (cur.isEmpty()) {
                cur.append(word)
            } else if (cur.length + 1 + word.length <= w) {
                cur.append(' ').append(word)
            } else {
                flush()
                cur.append(word)
            }
        }

        flush()
        return lines
    }

    /**
     * Prefers to cut just after the last hyphen within the first w characters, and otherwise cuts
     * at exactly w. Example at width 5: "ABC-DEFGHIJ" gives "ABC-", "DEFGH" and "IJ". A hyphen at
     * index 0 is not used as a cut point.
     */
    private fun breakLongWord(word: String, width: Int): List<String> {
        val w = width.coerceAtLeast(1)
        val out = ArrayList<String>()
        var rest = word
        while (rest.length > w) {
            val cut = rest.lastIndexOf('-', startIndex = w - 1)
            val idx = if (cut > 0) cut + 1 else w
            out.add(rest.substring(0, idx))
            rest = rest.substring(idx)
        }
        if (rest.isNotEmpty()) out.add(rest)
        return out
    }

    /**
     * Adds padding on the left so the text ends at column width. Text at least that long is
     * returned untruncated.
     */
    private fun padRight(text: String, width: Int): String {
        val w = width.coerceAtLeast(0)
        if (text.length >= w) return text
        return " ".repeat(w - text.length) + text
    }

    /**
     * Odd padding puts the extra space on the right: 5 spaces split as 2 left and 3 right.
     */
    private fun padCenter(text: String, width: Int): String {
        val w = width.coerceAtLeast(0)
        if (text.length >= w) return text
        val total = w - text.length
        val left = total / 2
        val right = total - left
        return " ".repeat(left) + text + " ".repeat(right)
    }

    // -------- XML helpers --------

    private fun parseXmlSafe(xml: String): Document? {
        return try {
            val dbf = DocumentBuilderFactory.newInstance()
            // Without namespace awareness, prefixed tags keep their prefix in tagName and do not
            // match the tag names in walk.
            dbf.isNamespaceAware = false
            dbf.isExpandEntityReferences = false
            // Each feature is set inside runCatching, so a parser that lacks one just skips it.
            // With DOCTYPE disallowed, any input that has one fails to parse and goes to the
            // fallback.
            runCatching { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { dbf.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }

            val db = dbf.newDocumentBuilder()
            db.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * &nbsp; is not a predefined XML entity and would make parsing fail, so it is turned into a
     * space first.
     */
    private fun sanitizeXml(xml: String): String =
        xml.replace("&nbsp;", " ").replace("\r\n", "\n").replace("\r", "\n")

    private fun extractReceiptXml(raw: String): String {
        // Uses the first "<receipt" and the last "</receipt>", matched case-sensitively. If either
        // is missing, or they are out of order, the whole text is returned.
        val start = raw.indexOf("<receipt")
        val end = raw.lastIndexOf("</receipt>")
        return if (start >= 0 && end >= 0 && end > start) raw.substring(start, end + "</receipt>".length) else raw
    }

    /**
     * Closing div, line, pre and receipt tags become line breaks and all other tags are removed.
     * Entities are then decoded and runs of blank lines are cut to one.
     */
    private fun fallbackStripTags(raw: String): String {
        return raw
            .replace(Regex("</\\s*(div|line|pre|receipt)\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .let { htmlUnescape(it) }
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("[ \\t]+\n"), "\n")
            .replace(Regex("\n[ \\t]+"), "\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Named entities are replaced first, then numeric references in decimal or hex are decoded, so
     * "&#233;" gives "é". References outside 0..0x10FFFF, or too long for an Int, are kept as
     * written.
     */
    private fun htmlUnescape(s: String): String {
        if (s.isEmpty()) return s
        var t = s
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")

        t = Regex("&#([xX][0-9a-fA-F]+|[0-9]+);").replace(t) { m ->
            val token = m.groupValues[1]
            try {
                val code = if (token.startsWith("x", true)) token.drop(1).toInt(16) else token.toInt(10)
                if (code in 0..0x10FFFF) String(Character.toChars(code)) else m.value
            } catch (_: Exception) {
                m.value
            }
        }
        return t
    }
}
