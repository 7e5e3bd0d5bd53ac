/*
 * Draws a rounded white panel over a translucent grey copy shifted down a few pixels, and stacks
 * its children vertically with equal padding.
 */
package com.norvirio.desktop.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.geom.RoundRectangle2D
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/** Rounded white surface with a soft drop shadow. */
internal class Card(pad: Int = 18) : JPanel() {
    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = EmptyBorder(pad, pad, pad, pad)
        alignmentX = LEFT_ALIGNMENT
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.aa()
        g2.color = Color(142, 142, 147, 34)
        // The shadow is shifted 3 px down and inset 1 px at the sides; the surface stops 3 px
        // short, so the shadow shows below it.
        g2.fill(RoundRectangle2D.Float(1f, 3f, width - 2f, height - 3f, 20f, 20f))
        g2.color = SURFACE
        g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height - 3f, 20f, 20f))
        super.paintComponent(g)
    }
}
