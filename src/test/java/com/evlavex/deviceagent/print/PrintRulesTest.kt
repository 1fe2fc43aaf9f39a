/*
 * Checks the print helpers directly, with no device involved. ReceiptRenderer turns receipt XML
 * into fixed-width text. PrintUtils parses hex, resolves charsets and wraps job bytes with a
 * profile's prefix, cut and suffix. EscPosRasterRenderer turns bitmaps into raster bytes and
 * recognises PDF and image content. Each case pairs a fixed input with its exact expected text or
 * bytes.
 */
package com.evlavex.deviceagent.print

import android.graphics.Bitmap
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the print jobs: receipt layout, hex and charsets, profile bytes, raster sizes. */
@RunWith(RobolectricTestRunner::class)
class PrintRulesTest {
    /**
     * A width passed in overrides the receipt's width attribute; with null, the attribute applies.
     */
    private fun render(xml: String, width: Int? = null) = ReceiptRenderer.renderReceiptXmlToText(xml.toByteArray(), width)

    private fun hex(s: String) = PrintUtils.hexToBytes(s)

    @Test
    fun receiptLayoutAtTheForcedWidth() {
        val xml = """<?xml version="1.0"?><receipt width="40" value-decimals="2">
            <div align="center">HOLA</div>
            <line><left>Coca</left><right><value>3.5</value></right></line>
            <line><left>Producto con   nombre largo</left><right><value value-autoint="si">2.00</value></right></line>
            <line><left>Agua</left><right><value value-autoint="on" value-decimals="1">2.46</value></right></line>
            <line><left>Pan</left><right><value value-decimals="0">2.5</value></right></line>
            <line indent="2"><left><pre>a  b</pre></left></line>
            <line><right>FIN</right></line>
            <br/>
            <pre>x   y
  z</pre>
            <div>A &lt; B &amp; C&nbsp;D &#65;&#x42;</div>
            <line><left>&amp;lt;b&amp;gt;&amp;nbsp;&amp;#x41;&amp;#66;&amp;amp;</left></line>
        </receipt>"""
        // At width 20: HOLA is centred with 8 spaces on each side. 3.5 prints as 3.50 under
        // value-decimals 2. A true-ish value-autoint ("si", "on") prints 2.00 as 2, but 2.46 still
        // rounds to 2.5 under one decimal. 2.5 at 0 decimals becomes 3. A long left text wraps at
        // a word, and its runs of spaces collapse. pre keeps its spacing. Entities are decoded
        // twice, so "&amp;lt;" ends up as "<".
        assertEquals(
            listOf(
                "        HOLA        ",
                "Coca            3.50",
                "Producto con       2",
                "nombre largo",
                "Agua             2.5",
                "Pan                3",
                "  a  b",
                "                 FIN",
                "",
                "x   y",
                "  z",
                "A < B & C D AB",
                "<b> AB&",
            ),
            render(xml, 20).split("\n"),
        )
        // Width 9: "Coca" and "3.50" take 8 columns, and one space fills the rest.
        assertEquals("Coca 3.50", render("<receipt width=\"9\"><line><left>Coca</left><right><value>3.5</value></right></line></receipt>"))
    }

    @Test
    fun malformedReceiptFallsBackToStrippedText() {
        val raw = "<receipt><div>A &lt; B&nbsp;&amp; C</div></div></div><br><pre>  x &#x41;&#66;</pre></receipt>"
        // Malformed XML is stripped to text with entities decoded. The blocks give line breaks,
        // with one blank line between, and the leading spaces of the pre text are gone.
        assertEquals("A < B & C\n\nx AB", render(raw))
    }

    @Test
    fun hexParsingAndCharsets() {
        // Spaces, commas, tabs, semicolons and newlines all separate tokens; 0x and 0X prefixes
        // and either letter case are accepted.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x56, 0x41, 0x00), hex(" 0x1B 0X40,\t1d;56\n41   00 "))
        // The hyphen splits tokens too, and "zz" adds no bytes.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), hex("1B-40 zz"))
        // An odd count of digits is padded on the left: "ABC" reads as 0A BC.
        assertArrayEquals(byteArrayOf(0x0A, 0xBC.toByte()), hex("ABC"))
        assertEquals(0, hex("zz").size)
        assertTrue(PrintUtils.isLikelyHexString("0x1B, 0x70 00"))
        assertFalse(PrintUtils.isLikelyHexString("open_drawer"))

        for (name in listOf("cp850", "850", "cp 850")) {
            // All three spellings name the same charset, in which ñ is the single byte A4.
            assertArrayEquals(name, byteArrayOf(0xA4.toByte()), "ñ".toByteArray(PrintUtils.resolveCharset(name)))
        }
        assertArrayEquals(byteArrayOf(0xF1.toByte()), "ñ".toByteArray(PrintUtils.resolveCharset("Windows_1252")))
        // Empty and unknown names both fall back to UTF-8 rather than failing.
        assertEquals(Charsets.UTF_8, PrintUtils.resolveCharset(""))
        assertEquals(Charsets.UTF_8, PrintUtils.resolveCharset("no-such-charset"))
    }

    @Test
    fun profileBytesWrapTheJobWithItsCut() {
        val base = "AB".toByteArray()
        fun apply(profile: String?) = PrintUtils.applyPrintProfileBytes(base, profile?.let { JSONObject(it) })
        assertArrayEquals(base, apply(null))
        assertArrayEquals(
            hex("1B40 4142 1B6403 1D564200"),
            apply("""{"prepend_hex":"1B40","cut":"parcial","feed_lines_before_cut":"3"}"""),
        )
        assertArrayEquals(hex("4142 1D564200"), apply("""{"cut":{"type":"half"}}"""))
        // An unknown cut type gives the other cut bytes, and hex inside the cut object overrides
        // its type.
        assertArrayEquals(hex("4142 1D564100"), apply("""{"cut":"whatever"}"""))
        assertArrayEquals(hex("4142 1B69"), apply("""{"cut":{"hex":"0x1B 0x69","type":"partial"}}"""))
        // bytes appended by the profile replace the cut
        assertArrayEquals(hex("4142 0A0A"), apply("""{"cut":"full","append_hex":"0A 0A"}"""))
    }

    @Test
    fun rasterWidthAndBands() {
        // Wider than the clamped maximum (832): scaled down to 832 x 25, 104 bytes a row; a band
        // below 24 rows is raised to 24, so bands of 24 and 1 rows.
        val wide = EscPosRasterRenderer.renderBitmapToEscPos(Bitmap.createBitmap(1000, 30, Bitmap.Config.ARGB_8888), 1000, 180, 10)
        // Each band header takes 8 bytes: 104 bytes per row (832 / 8) and the band's row count.
        val header = { rows: Int -> byteArrayOf(0x1D, 0x76, 0x30, 0, 104, 0, rows.toByte(), 0) }
        // The total is two band headers, 24 rows and 1 row of 104 bytes each, and 2 trailing
        // bytes.
        assertEquals(8 + 104 * 24 + 8 + 104 + 2, wide.size)
        assertArrayEquals(header(24), wide.copyOfRange(0, 8))
        assertArrayEquals(header(1), wide.copyOfRange(8 + 104 * 24, 16 + 104 * 24))
        assertArrayEquals(byteArrayOf(0x0A, 0x0A), wide.copyOfRange(wide.size - 2, wide.size))
        // Never scaled up (a max below 128 is raised to 128): 100 px stay 100, padded to 13 bytes a row.
        val narrow = EscPosRasterRenderer.renderBitmapToEscPos(Bitmap.createBitmap(100, 5, Bitmap.Config.ARGB_8888), 50, 180, 192, false)
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 13, 0, 5, 0), narrow.copyOfRange(0, 8))
        // A single band of 5 rows of 13 bytes each (100 px rounded up to whole bytes), with no
        // trailing bytes.
        assertEquals(8 + 13 * 5, narrow.size)

        // A type is recognised by its leading bytes, a MIME type or a file extension, the latter
        // two matched regardless of case; PDF bytes are not taken as an image.
        assertTrue(EscPosRasterRenderer.looksLikePdf("%PDF-1.4".toByteArray()))
        assertTrue(EscPosRasterRenderer.looksLikePdf(ByteArray(0), "Application/PDF"))
        assertTrue(EscPosRasterRenderer.looksLikeImage(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)))
        assertTrue(EscPosRasterRenderer.looksLikeImage(ByteArray(0), null, "logo.JPG"))
        assertFalse(EscPosRasterRenderer.looksLikeImage(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())))
        assertFalse(EscPosRasterRenderer.looksLikeImage("%PDF-1.4".toByteArray()))
    }
}
