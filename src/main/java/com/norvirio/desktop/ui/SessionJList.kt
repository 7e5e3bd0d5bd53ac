package com.norvirio.desktop.ui

import com.norvirio.desktop.net.Session
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.UIManager

/** The sessions JList, but it stretches to the viewport height (Scrollable) so the
 *  empty state can be screen-centered, and it draws that empty state in paintComponent. */
class SessionJList(private val model: DefaultListModel<Session>) : JList<Session>(model) {
    private val base = UIManager.getFont("Label.font") ?: Font("SansSerif", Font.PLAIN, 13)
    /**
     * When non-empty, the list keeps its natural height so rows scroll; when empty, height / 2 is
     * the visible middle.
     */
    override fun getScrollableTracksViewportHeight() = model.size == 0   // empty -> fill -> center offset
    override fun getScrollableTracksViewportWidth() = true
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Rows are painted by super first, and the message appears only for an empty model.
        if (model.size != 0) return
        val g2 = g.aa(); val cx = width / 2
        g2.color = MUTED; g2.font = base.deriveFont(14f)
        var fm = g2.fontMetrics
        // Both lines are centered on measured width, with baselines straddling the vertical
        // middle.
        g2.drawString("No broadcasts yet", cx - fm.stringWidth("No broadcasts yet") / 2, height / 2 - 2)
        g2.color = Color(0x9A, 0x9A, 0xA0); g2.font = base.deriveFont(12f); fm = g2.fontMetrics
        val s = "Tap Find broadcasts nearby"; g2.drawString(s, cx - fm.stringWidth(s) / 2, height / 2 + 18)
    }
}
