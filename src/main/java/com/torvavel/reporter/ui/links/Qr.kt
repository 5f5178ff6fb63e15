package com.torvavel.reporter.ui.links

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.max

/**
 * QR-code generation via ZXing core. Colors are passed in by the caller as raw ARGB ints so
 * this stays UI/theme-agnostic.
 */

// Shared across every QR encode (the hints map is immutable).
private val zxingHints: Map<EncodeHintType, Any> = mapOf(
    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    EncodeHintType.MARGIN to 1,
    EncodeHintType.CHARACTER_SET to "UTF-8",
)

/**
 * Encode [text] as a QR module matrix of booleans where `true` = dark module
 * (index [row][col]), with M error correction and a 1-module quiet zone. zxing's
 * BitMatrix is addressed as (x, y), so this materializes rows up front.
 */
fun qrMatrixFor(text: String): Array<BooleanArray> {
    // Zero width and height yield one matrix cell per module, so scaling happens only in
    // qrPixelsFor.
    val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, zxingHints)
    return Array(bitMatrix.height) { row ->
        BooleanArray(bitMatrix.width) { col -> bitMatrix.get(col, row) }
    }
}

/**
 * Encode [text] as a square, row-major ARGB pixel buffer roughly [sizePx] wide. The caller
 * supplies the exact ARGB [dark]/[light] colors; the quiet zone is drawn in [light].
 */
fun qrPixelsFor(text: String, sizePx: Int, dark: Int, light: Int): QrPixels {
    val matrix = qrMatrixFor(text)
    val modules = matrix.size
    // Integer division can leave the image smaller than requested: 300 px over 31 modules gives
    // scale 9 and side 279. When sizePx is below the module count, scale stays 1 and the image is
    // larger than requested.
    val scale = max(1, sizePx / modules) // integer scaling keeps modules crisp
    val side = modules * scale
    val pixels = IntArray(side * side)
    for (y in 0 until side) {
        // Integer division maps each pixel back to its module.
        val row = matrix[y / scale]
        for (x in 0 until side) {
            pixels[y * side + x] = if (row[x / scale]) dark else light
        }
    }
    return QrPixels(pixels, side)
}

/** [qrPixelsFor] materialized as a square [Bitmap]. */
fun qrBitmapFor(text: String, sizePx: Int, dark: Int, light: Int): Bitmap {
    val qrPixels = qrPixelsFor(text, sizePx, dark, light)
    return Bitmap.createBitmap(qrPixels.pixels, qrPixels.side, qrPixels.side, Bitmap.Config.ARGB_8888)
}
