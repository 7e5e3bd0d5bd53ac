/*
 * Paints one clickable sidebar row entirely by hand. The constructor fixes its size, alignment and
 * hand cursor, and forwards each mouse press to onClick. paintComponent reads selected to choose
 * between the blue tint with bold blue text and a muted glyph with plain ink text.
 */
package com.norvirio.desktop.ui

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.UIManager

/** Sidebar destination row: glyph, label and a tinted background when selected. */
class NavItem(
    val id: String,
    private val label: String,
    private val glyph: (Graphics2D, Float, Float, Float, Color) -> Unit,
    onClick: () -> Unit,
) : JComponent() {
    /**
     * Read only by paintComponent to choose the tint, the glyph and text colors, and the font
     * weight.
     */
    var selected: Boolean = false
    private val base = UIManager.getFont("Label.font") ?: Font("SansSerif", Font.PLAIN, 14)
    init {
        // Height is capped at 46 and width is unbounded, so a box layout can stretch the row
        // across the sidebar.
        maximumSize = Dimension(Int.MAX_VALUE, 46)
        preferredSize = Dimension(180, 46)
        alignmentX = Component.LEFT_ALIGNMENT
        cursor = Cursor(Cursor.HAND_CURSOR)
        isOpaque = false
        addMouseListener(object : MouseAdapter() {
            // Fires on press rather than on click, so a drag that ends off the row still counts.
            override fun mousePressed(e: MouseEvent) = onClick()
        })
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.aa(); val c = if (selected) BLUE else MUTED
        if (selected) {
            g2.color = Color(BLUE.red, BLUE.green, BLUE.blue, 26)
            // The card is inset 3px at top and bottom, so a 46px row gets a 40px-high rounded
            // tint.
            g2.fill(RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 6f, 12f, 12f))
        }
        glyph(g2, 26f, height / 2f, 12f, c)
        g2.color = if (selected) BLUE else INK
        g2.font = base.deriveFont(if (selected) Font.BOLD else Font.PLAIN, 14.5f)
        // The baseline comes from the base font size, not the derived 14.5: with height 46 and
        // size 14 it is 23+7-2=28.
        g2.drawString(label, 48, (height / 2f + base.size2D / 2 - 2).toInt())
    }
}
