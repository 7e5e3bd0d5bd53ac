/*
 * Draws a fixed-size circular hero whose animation state lives in phase, which only tick()
 * advances. While active, paintComponent turns phase into three staggered ripples in color around
 * a colored puck. While inactive, it draws three static divider-colored rings and a divider puck.
 * The glyph is always drawn in white at the centre.
 */
package com.norvirio.desktop.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import javax.swing.JComponent

/** Pulsing rings around a central glyph puck; while active, tick() advances the phase
 *  of the expanding ripples. */
class RingHero(private val diameter: Int, private val glyph: (Graphics2D, Float, Float, Float, Color) -> Unit) : JComponent() {
    @Volatile var color: Color = GREEN
    @Volatile var active: Boolean = false
    private var phase = 0f
    init {
        val d = Dimension(diameter, diameter); preferredSize = d; minimumSize = d; maximumSize = d
        isOpaque = false; alignmentX = Component.CENTER_ALIGNMENT
    }

    fun tick() {
        // Wraps into [0,1), so 60 calls make one full ripple cycle.
        phase = (phase + 1f / 60f) % 1f
        // Only active heroes repaint, so an idle hero stays frozen even though phase keeps moving.
        if (active) repaint()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.aa()
        // The 4px margin keeps the outer ring's 3px stroke inside the component bounds.
        val cx = width / 2f; val cy = height / 2f; val maxR = width / 2f - 4f
        if (active) {
            g2.stroke = BasicStroke(3f)
            repeat(3) { i ->
                val p = (phase + i / 3f) % 1f
                // Radius grows from 34% of maxR at p=0 to the full maxR at p=1.
                val r = maxR * (0.34f + 0.66f * p)
                // Alpha fades from 127 at p=0 (0.5*255 truncated) to 0 as the ring reaches its
                // largest radius.
                g2.color = Color(color.red, color.green, color.blue, ((1f - p) * 0.5f * 255).toInt().coerceIn(0, 255))
                g2.draw(Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2))
            }
            g2.color = Color(color.red, color.green, color.blue, 30)
            val hr = maxR * 0.30f
            g2.fill(Ellipse2D.Float(cx - hr, cy - hr, hr * 2, hr * 2))
        } else {
            g2.stroke = BasicStroke(3f)
            g2.color = DIVIDER
            for (f in listOf(0.42f, 0.66f, 0.90f)) {
                val r = maxR * f; g2.draw(Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2))
            }
        }
        // The puck diameter is 28% of the width, and the glyph gets half of that as its size.
        val puck = width * 0.28f
        g2.color = if (active) color else DIVIDER
        g2.fill(Ellipse2D.Float(cx - puck / 2, cy - puck / 2, puck, puck))
        glyph(g2, cx, cy, puck * 0.5f, Color.WHITE)
    }
}
