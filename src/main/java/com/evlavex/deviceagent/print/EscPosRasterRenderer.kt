/*
 * Converts PDF documents and images into ESC/POS raster byte streams for a thermal printer. A PDF
 * is copied to a cache temp file, opened with PdfRenderer, and each page is rasterized in
 * horizontal tiles. Each tile, like a decoded image, goes through renderBitmapToEscPos, which
 * scales it to the print width over white and emits GS v 0 bands of 1-bit rows. looksLikePdf and
 * looksLikeImage let callers pick a path from the mime type, file name or leading bytes. Bitmaps
 * made here are recycled by the function that made them, and caller-supplied bitmaps are left
 * alone.
 */
package com.evlavex.deviceagent.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object EscPosRasterRenderer {
    private const val DEFAULT_MAX_WIDTH_DOTS = 576
    /**
     * Compared against a 0 to 255 luminance, so pixels darker than 180 print as dots.
     */
    private const val DEFAULT_THRESHOLD = 180
    private const val DEFAULT_PAGE_GAP_DOTS = 24
    private const val DEFAULT_BAND_HEIGHT = 192
    /**
     * Height of each PDF slice rendered into memory at once, which bounds the size of any single
     * page bitmap.
     */
    private const val DEFAULT_PDF_TILE_HEIGHT_DOTS = 4096

    fun looksLikePdf(
        rawBytes: ByteArray,
        mimetype: String? = null,
        fileName: String? = null,
    ): Boolean {
        // The checks run in order: mime type, then file name, then content. The mime test uses
        // contains, so a value like application/x-pdf also matches.
        val normalizedMime = mimetype?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalizedMime.contains("pdf")) {
            return true
        }
        val normalizedFileName = fileName?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalizedFileName.endsWith(".pdf")) {
            return true
        }
        // Inputs shorter than the five-byte header fall through to false.
        if (rawBytes.size >= 5) {
            return rawBytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))
        }
        return false
    }

    fun looksLikeImage(
        rawBytes: ByteArray,
        mimetype: String? = null,
        fileName: String? = null,
    ): Boolean {
        val normalizedMime = mimetype?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalizedMime.startsWith("image/")) {
            return true
        }
        val normalizedFileName = fileName?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (
            normalizedFileName.endsWith(".png") ||
            normalizedFileName.endsWith(".jpg") ||
            normalizedFileName.endsWith(".jpeg") ||
            normalizedFileName.endsWith(".bmp") ||
            normalizedFileName.endsWith(".webp")
        ) {
            return true
        }
        // Fewer than four bytes cannot be sniffed and return false unless the mime type or name
        // already matched.
        if (rawBytes.size >= 4) {
            val byte0 = rawBytes[0].toInt() and 0xFF
            val byte1 = rawBytes[1].toInt() and 0xFF
            val byte2 = rawBytes[2].toInt() and 0xFF
            val byte3 = rawBytes[3].toInt() and 0xFF
            // Magic numbers: PNG, JPEG, BMP, RIFF (WebP)
            return when {
                byte0 == 0x89 && byte1 == 0x50 && byte2 == 0x4E && byte3 == 0x47 -> true
                byte0 == 0xFF && byte1 == 0xD8 && byte2 == 0xFF -> true
                byte0 == 0x42 && byte1 == 0x4D -> true
                byte0 == 0x52 && byte1 == 0x49 && byte2 == 0x46 && byte3 == 0x46 -> true
                else -> false
            }
        }
        return false
    }

    fun renderPdfToEscPos(
        context: Context,
        pdfBytes: ByteArray,
        maxWidthDots: Int = DEFAULT_MAX_WIDTH_DOTS,
        threshold: Int = DEFAULT_THRESHOLD,
        pageGapDots: Int = DEFAULT_PAGE_GAP_DOTS,
        bandHeightDots: Int = DEFAULT_BAND_HEIGHT,
        pdfTileHeightDots: Int = DEFAULT_PDF_TILE_HEIGHT_DOTS,
    ): ByteArray {
        // Empty input yields no bytes at all, not even the initialize command.
        if (pdfBytes.isEmpty()) {
            return ByteArray(0)
        }

        // PdfRenderer reads from a seekable file descriptor, so the bytes are written to a cache
        // file first.
        val tempFile = File.createTempFile("acme_print_", ".pdf", context.cacheDir)
        tempFile.writeBytes(pdfBytes)

        try {
            ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fileDescriptor ->
                val renderer = PdfRenderer(fileDescriptor)
                try {
                    val out = ByteArrayOutputStream()
                    // ESC @: initialize printer
                    out.write(byteArrayOf(0x1B, 0x40))
                    for (index in 0 until renderer.pageCount) {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // in finally before the next openPage.
                        val page = renderer.openPage(index)
                        try {
                            renderPdfPageToEscPos(
                                out = out,
                                page = page,
                                maxWidthDots = maxWidthDots,
                                threshold = threshold,
                                bandHeightDots = bandHeightDots,
                                pdfTileHeightDots = pdfTileHeightDots,
                            )
                            // The gap is sent only between pages, never after the last one, and is
                            // clamped to the single byte that ESC d accepts.
                            if (index < (renderer.pageCount - 1) && pageGapDots > 0) {
                                // ESC d n: feed n lines between pages
                                out.write(byteArrayOf(0x1B, 0x64, pageGapDots.coerceIn(0, 255).toByte()))
                            }
                        } finally {
                            page.close()
                        }
                    }
                    // Returning inside the nested finally blocks still closes the renderer, then
                    // the descriptor, then deletes the temp file.
                    return out.toByteArray()
                } finally {
                    renderer.close()
                }
            }
        } finally {
            runCatching { tempFile.delete() }
        }
    }

    fun renderImageToEscPos(
        imageBytes: ByteArray,
        maxWidthDots: Int = DEFAULT_MAX_WIDTH_DOTS,
        threshold: Int = DEFAULT_THRESHOLD,
        bandHeightDots: Int = DEFAULT_BAND_HEIGHT,
    ): ByteArray {
        if (imageBytes.isEmpty()) {
            return ByteArray(0)
        }
        val sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalArgumentException("No se pudo decodificar la imagen del job")
        // The decoded bitmap belongs to this function, so it is recycled once rendering finishes
        // or throws.
        return sourceBitmap.useAndRecycle {
            renderBitmapToEscPos(
                source = this,
                maxWidthDots = maxWidthDots,
                threshold = threshold,
                bandHeightDots = bandHeightDots,
            )
        }
    }

    fun renderBitmapToEscPos(
        source: Bitmap,
        maxWidthDots: Int = DEFAULT_MAX_WIDTH_DOTS,
        threshold: Int = DEFAULT_THRESHOLD,
        bandHeightDots: Int = DEFAULT_BAND_HEIGHT,
        appendTrailingFeed: Boolean = true,
    ): ByteArray {
        // normalizeBitmap always returns a new bitmap, so only that copy is recycled here and the
        // caller's source stays usable.
        val bitmap = normalizeBitmap(source = source, maxWidthDots = maxWidthDots)
        return bitmap.useAndRecycle {
            val out = ByteArrayOutputStream()
            val widthPx = bitmap.width
            val heightPx = bitmap.height
            // Rows are padded to whole bytes. A width of 576 gives 72 bytes. A width of 100 gives
            // 13, and the last byte's four low bits stay zero because x at or beyond 100 is
            // skipped.
            val bytesPerRow = (widthPx + 7) / 8
            // The image is sent as several raster commands of at most this many rows. A height of
            // 500 with 192-row bands becomes 192, 192 and 116.
            val normalizedBandHeight = bandHeightDots.coerceIn(24, 2048)
            val pixels = IntArray(widthPx * heightPx)

            bitmap.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx)

            var offsetY = 0
            while (offsetY < heightPx) {
                val chunkHeight = min(normalizedBandHeight, heightPx - offsetY)
                // GS v 0: raster bit image header (width in bytes, height in dots, little endian)
                out.write(
                    byteArrayOf(
                        0x1D,
                        0x76,
                        0x30,
                        0,
                        (bytesPerRow and 0xFF).toByte(),
                        ((bytesPerRow shr 8) and 0xFF).toByte(),
                        (chunkHeight and 0xFF).toByte(),
                        ((chunkHeight shr 8) and 0xFF).toByte(),
                    ),
                )

                for (row in 0 until chunkHeight) {
                    val globalY = offsetY + row
                    for (byteIndex in 0 until bytesPerRow) {
                        var packedByte = 0
                        for (bit in 0 until 8) {
                            val x = byteIndex * 8 + bit
                            if (x >= widthPx) continue
                            val pixel = pixels[(globalY * widthPx) + x]
                            if (isBlack(pixel, threshold)) {
                                // The leftmost pixel of each group of eight goes into the most
                                // significant bit. Bit 0 sets 0x80 and bit 7 sets 0x01.
                                packedByte = packedByte or (0x80 shr bit)
                            }
                        }
                        out.write(packedByte)
                    }
                }
                offsetY += chunkHeight
            }

            // PDF tiles pass false so a page split across tiles prints without blank lines between
            // the pieces.
            if (appendTrailingFeed) {
                out.write(byteArrayOf(0x0A, 0x0A))
            }
            out.toByteArray()
        }
    }

    private fun renderPdfPageToEscPos(
        out: ByteArrayOutputStream,
        page: PdfRenderer.Page,
        maxWidthDots: Int,
        threshold: Int,
        bandHeightDots: Int,
        pdfTileHeightDots: Int,
    ) {
        val pageScale = calculatePageScale(
            pdfPageWidth = page.width,
            maxWidthDots = maxWidthDots,
        )
        // ceil keeps fractional edges. A 612-wide, 792-high page at max 576 gets a scale of about
        // 0.941, giving 576 by 746 pixels.
        val pageWidthPx = max(1, ceil(page.width * pageScale).toInt())
        val pageHeightPx = max(1, ceil(page.height * pageScale).toInt())
        // Each tile is normalized on its own inside renderBitmapToEscPos. A 10000-row page with
        // 4096-row tiles renders as 4096, 4096 and 1808.
        val normalizedTileHeight = pdfTileHeightDots.coerceIn(512, 8192)

        var offsetTop = 0
        while (offsetTop < pageHeightPx) {
            val tileHeight = min(normalizedTileHeight, pageHeightPx - offsetTop)
            val tileBitmap = renderPdfPageTile(
                page = page,
                scale = pageScale,
                targetWidth = pageWidthPx,
                targetHeight = tileHeight,
                targetTop = offsetTop,
            )
            try {
                out.write(
                    renderBitmapToEscPos(
                        source = tileBitmap,
                        maxWidthDots = maxWidthDots,
                        threshold = threshold,
                        bandHeightDots = bandHeightDots,
                        appendTrailingFeed = false,
                    ),
                )
            } finally {
                tileBitmap.recycle()
            }
            offsetTop += tileHeight
        }

        // One line feed ends each page after all its tiles.
        out.write(0x0A)
    }

    private fun renderPdfPageTile(
        page: PdfRenderer.Page,
        scale: Float,
        targetWidth: Int,
        targetHeight: Int,
        targetTop: Int,
    ): Bitmap {
        val tile = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // The bitmap is filled white first so areas the page leaves unpainted read as paper.
        Canvas(tile).drawColor(Color.WHITE)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // The translation shifts the page up by targetTop, so the slice starting at that row
            // lands at the tile's top. Content outside the tile is clipped.
            postTranslate(0f, -targetTop.toFloat())
        }
        page.render(tile, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        return tile
    }

    private fun normalizeBitmap(source: Bitmap, maxWidthDots: Int): Bitmap {
        // Width is clamped to 128 to 832 dots. The scale is capped at 1, so images are only
        // shrunk, never enlarged. For example, 1200 by 800 at 576 becomes 0.48 and 576 by 384.
        val safeMaxWidth = maxWidthDots.coerceIn(128, 832)
        val argbSource = if (source.config == Bitmap.Config.ARGB_8888) {
            source
        } else {
            // The copy is owned here and is recycled on both return paths. A source already in
            // ARGB_8888 is never recycled.
            source.copy(Bitmap.Config.ARGB_8888, false)
        }

        val scale = min(1f, safeMaxWidth.toFloat() / argbSource.width.toFloat())
        val scaledWidth = max(1, (argbSource.width * scale).roundToInt())
        val scaledHeight = max(1, (argbSource.height * scale).roundToInt())
        if (scaledWidth == argbSource.width && scaledHeight == argbSource.height) {
            // Even when no scaling is needed a new bitmap is returned, which keeps the result
            // distinct from the source.
            return ensureWhiteBackground(argbSource).also {
                if (argbSource !== source) argbSource.recycle()
            }
        }

        val scaled = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaled)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        val matrix = Matrix().apply { postScale(scale, scale) }
        canvas.drawBitmap(argbSource, matrix, paint)
        if (argbSource !== source) {
            argbSource.recycle()
        }
        return scaled
    }

    private fun ensureWhiteBackground(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        // Drawing over white blends semitransparent pixels toward white before thresholding.
        canvas.drawBitmap(source, 0f, 0f, null)
        return result
    }

    private fun calculatePageScale(pdfPageWidth: Int, maxWidthDots: Int): Float {
        if (pdfPageWidth <= 0) return 1f
        val safeMaxWidth = maxWidthDots.coerceIn(128, 832)
        // The clamp limits scaling. A 100-wide page would get 5.76 but is held to 2. A 3000-wide
        // page is held to 0.35 and renders 1050 wide, then normalizeBitmap shrinks it to the dot
        // limit.
        return (safeMaxWidth.toFloat() / pdfPageWidth.toFloat()).coerceIn(0.35f, 2f)
    }

    private fun isBlack(color: Int, threshold: Int): Boolean {
        val alpha = Color.alpha(color)
        // Nearly transparent pixels count as paper
        if (alpha <= 8) return false
        // The weights sum to 1000, so the result stays in 0 to 255. Pure red gives 76, which is
        // below the default 180 and prints black.
        val luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
        return luminance < threshold
    }

    private inline fun <T> Bitmap.useAndRecycle(block: Bitmap.() -> T): T {
        return try {
            block()
        } finally {
            // Checking isRecycled lets the block recycle the bitmap itself without a second
            // recycle call here.
            if (!this.isRecycled) {
                this.recycle()
            }
        }
    }
}
