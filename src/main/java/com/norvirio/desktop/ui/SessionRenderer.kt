/*
 * Renders every Session row with a single shared component. getListCellRendererComponent stores
 * the value and selection and returns itself, and the JList then paints it with that stored state.
 * paintComponent lays out the bold name, a badge placed right after the measured name width, a
 * join-code subtitle and a chevron, all at fixed offsets in a 60px-high row.
 */
package com.norvirio.desktop.ui

import com.norvirio.desktop.net.Session
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager

/** Full-width session row: faint blue-tinted card when selected, name +
 *  LOCKED/OPEN badge, "Join code …" line, and a ›. */
class SessionRenderer : JComponent(), ListCellRenderer<Session> {
    /**
     * Stays null until the first renderer call, and paintComponent draws nothing while it is null.
     */
    private var s: Session? = null
    private var selected = false
    private val base = UIManager.getFont("Label.font") ?: Font("SansSerif", Font.PLAIN, 13)

    override fun getListCellRendererComponent(list: JList<out Session>, value: Session, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        s = value; selected = isSelected
        // Width follows the list, kept at 10 or more so a list not yet laid out still yields a
        // positive size.
        preferredSize = Dimension(list.width.coerceAtLeast(10), 60)
        return this
    }

    override fun paintComponent(g: Graphics) {
        val ses = s ?: return
        val g2 = g.aa(); val w = width; val h = height
        // card
        if (selected) {
            g2.color = Color(BLUE.red, BLUE.green, BLUE.blue, 22)
            g2.fill(RoundRectangle2D.Float(4f, 4f, w - 8f, h - 8f, 14f, 14f))
        }
        g2.color = INK; g2.font = base.deriveFont(Font.BOLD, 15f)
        g2.drawString(ses.name, 16, 26)
        // badge
        val nameW = g2.fontMetrics.stringWidth(ses.name)
        val locked = ses.locked
        val badge = if (locked) "LOCKED" else "OPEN"
        val bc = if (locked) Color(0xFF, 0x95, 0x00) else BLUE
        g2.font = base.deriveFont(Font.BOLD, 10f)
        // Adds 8px of padding on each side of the badge text, matching the bx + 8 text start
        // below.
        val bw = g2.fontMetrics.stringWidth(badge) + 16
        // For example, a name 80px wide puts the badge at x=16+80+12=108.
        val bx = 16 + nameW + 12
        g2.color = Color(bc.red, bc.green, bc.blue, 32)
        g2.fill(RoundRectangle2D.Float(bx.toFloat(), 13f, bw.toFloat(), 17f, 9f, 9f))
        g2.color = bc; g2.drawString(badge, bx + 8, 25)
        // subtitle
        g2.color = MUTED; g2.font = base.deriveFont(13f)
        g2.drawString("Join code ${ses.displayCode}", 16, 46)
        // chevron
        g2.color = if (selected) BLUE else DIVIDER
        g2.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val cx = w - 22
        // Draws two strokes forming a › 22px from the right edge; with h=60 they run (w-22,25) to
        // (w-16,30) to (w-22,35).
        g2.drawLine(cx, h / 2 - 5, cx + 6, h / 2); g2.drawLine(cx + 6, h / 2, cx, h / 2 + 5)
    }
}
