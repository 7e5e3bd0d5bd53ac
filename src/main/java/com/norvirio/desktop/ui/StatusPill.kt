/*
 * Holds a status text and color that only set() changes. set() revalidates so the layout re-reads
 * the preferred width, which is the measured text plus 40, and then repaints. Maximum size equals
 * preferred size, so layouts cannot stretch the pill.
 */
package com.norvirio.desktop.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.UIManager

/** Colored capsule with a dot and a status text. */
class StatusPill : JComponent() {
    private var text = "Ready"; private var col = MUTED
    private val f = UIManager.getFont("Label.font").let { (it ?: Font("SansSerif", Font.PLAIN, 13)).deriveFont(Font.BOLD, 12.5f) }
    fun set(t: String, c: Color) { text = t; col = c; revalidate(); repaint() }
    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(f); return Dimension(fm.stringWidth(text) + 40, 28)
    }
    override fun getMaximumSize(): Dimension = preferredSize
    override fun paintComponent(g: Graphics) {
        val g2 = g.aa()
        g2.color = Color(col.red, col.green, col.blue, 30)
        // Arc sizes equal to the height give fully rounded ends.
        g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), height.toFloat(), height.toFloat()))
        val dot = 8f; val cy = (height / 2f)
        // The dot spans x 14 to 22, and the text starts at 28, clear of it.
        g2.color = col; g2.fill(Ellipse2D.Float(14f, cy - dot / 2, dot, dot))
        g2.font = f; g2.drawString(text, 28, (cy + f.size2D / 2 - 2).toInt())
    }
}
