package com.norvirio.desktop.ui

import com.formdev.flatlaf.FlatLightLaf
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import javax.swing.UIManager

internal val BG = Color(0xF2F2F7)
internal val SURFACE = Color(0xFFFFFF)
internal val DIVIDER = Color(0xE5E5EA)
internal val INK = Color(0x1C1C1E)
internal val MUTED = Color(0x6C6C70)
internal val BLUE = Color(0x007AFF)
internal val GREEN = Color(0x34C759)
internal val RED = Color(0xFF3B30)

/**
 * FlatLaf style strings: hover shades are lighter and pressed shades darker than the background.
 */
private const val PRIMARY_BLUE =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#007aff; foreground:#ffffff; " +
        "hoverBackground:#1a86ff; pressedBackground:#0068d6"
private const val PRIMARY_GREEN =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#34c759; foreground:#ffffff; " +
        "hoverBackground:#46cf68; pressedBackground:#2ba84c"
private const val PRIMARY_RED =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#ff3b30; foreground:#ffffff; " +
        "hoverBackground:#ff5148; pressedBackground:#e02a20"
private const val SECONDARY =
    "arc:18; focusWidth:0; borderWidth:1; borderColor:#e5e5ea; " +
        "background:#ffffff; foreground:#007aff; hoverBackground:#f6f6fa"

internal fun aa(g: Graphics): Graphics2D = (g as Graphics2D).apply {
    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
}

/**
 * The brand mark, painted resolution-independently: solid rounded square,
 * concentric rings and a centre dot.
 */
internal fun paintMark(g2: Graphics2D, size: Float) {
    g2.color = BLUE
    // Corner arc is 0.22 of the side; at size 100 that is 22 px, with 3.7 px strokes and rings of
    // radius 29.6 and 18.5.
    g2.fill(RoundRectangle2D.Float(0f, 0f, size, size, size * 0.22f, size * 0.22f))
    g2.color = Color.WHITE
    g2.stroke = BasicStroke(size * 0.037f)
    val c = size / 2f
    for (r in listOf(0.296f, 0.185f)) {
        g2.draw(Ellipse2D.Float(c - size * r, c - size * r, size * r * 2, size * r * 2))
    }
    val dot = size * 0.074f
    g2.fill(Ellipse2D.Float(c - dot, c - dot, dot * 2, dot * 2))
}

internal fun markImage(px: Int): BufferedImage {
    // ARGB leaves the pixels outside the rounded square transparent.
    val img = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
    val g2 = img.createGraphics()
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    paintMark(g2, px.toFloat())
    // Disposing releases the drawing context; the painted image remains valid.
    g2.dispose()
    return img
}

/** Broadcast mark: paired arcs at two radii around a centre dot. */
internal fun paintBroadcast(g2: Graphics2D, cx: Float, cy: Float, s: Float, color: Color) {
    g2.color = color
    g2.stroke = BasicStroke(s * 0.09f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    for (r in listOf(0.30f, 0.50f)) {
        val d = s * r * 2
        // Angles run counterclockwise from three o'clock, so 35–145° sits above the dot and
        // 215–325° mirrors it below.
        g2.draw(Arc2D.Float(cx - s * r, cy - s * r, d, d, 35f, 110f, Arc2D.OPEN))
        g2.draw(Arc2D.Float(cx - s * r, cy - s * r, d, d, 215f, 110f, Arc2D.OPEN))
    }
    val dot = s * 0.13f
    g2.fill(Ellipse2D.Float(cx - dot, cy - dot, dot * 2, dot * 2))
}

/** Headphones icon: a stroked band arc over two filled cups. */
internal fun paintHeadphones(g2: Graphics2D, cx: Float, cy: Float, s: Float, color: Color) {
    g2.color = color
    g2.stroke = BasicStroke(s * 0.10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    val r = s * 0.42f
    // The band spans 20–160° over the top, and its box is lifted by 0.1 r so the cups below meet
    // its ends.
    g2.draw(Arc2D.Float(cx - r, cy - r * 0.9f, r * 2, r * 2, 20f, 140f, Arc2D.OPEN))
    val cupW = s * 0.20f
    val cupH = s * 0.42f
    // The cups straddle the band ends, reaching 0.4 of their width outside each end.
    g2.fill(RoundRectangle2D.Float(cx - r - cupW * 0.4f, cy - cupH * 0.15f, cupW, cupH, cupW, cupW))
    g2.fill(RoundRectangle2D.Float(cx + r - cupW * 0.6f, cy - cupH * 0.15f, cupW, cupH, cupW, cupW))
}

/** Renders [payload] as a dark-on-white QR image of [px] by [px] pixels. */
internal fun makeQr(payload: String, px: Int): BufferedImage {
    // MARGIN 2 leaves a two-module quiet zone; level M recovers roughly 15% damaged codewords.
    val hints = hashMapOf(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    val m = QRCodeWriter()
        .encode(payload, BarcodeFormat.QR_CODE, px, px, hints)
    val img = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until px) for (x in 0 until px) {
        // get takes column then row; dark modules use the same value as INK.
        img.setRGB(x, y, if (m.get(x, y)) 0x1C1C1E else 0xFFFFFF)
    }
    return img
}

/** Installs the light theme and colours, then opens a main window on the EDT. */
fun launchUi() {
    // The theme is installed before any component is created, so the window picks it up.
    FlatLightLaf.setup()
    UIManager.put("Panel.background", BG)
    UIManager.put("List.background", SURFACE)
    UIManager.put("List.selectionBackground", SURFACE)
    UIManager.put("List.selectionForeground", INK)
    UIManager.put("ScrollPane.background", BG)
    UIManager.put("Viewport.background", BG)
    UIManager.put("TextField.background", SURFACE)
    UIManager.put("ComboBox.background", SURFACE)
    // Swing components must be built and shown on the event dispatch thread.
    SwingUtilities.invokeLater { AppWindow().isVisible = true }
}
