package com.norvirio.desktop.ui

import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.Scrollable

/** Scroll view content panel that follows the viewport width and keeps its natural height. */
class ScrollHost : JPanel(), Scrollable {
    /**
     * The viewport asks for the content's own preferred size.
     */
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    /**
     * Each arrow or wheel step scrolls 24px.
     */
    override fun getScrollableUnitIncrement(r: Rectangle, orientation: Int, direction: Int) = 24
    /**
     * Each page step scrolls 140px.
     */
    override fun getScrollableBlockIncrement(r: Rectangle, orientation: Int, direction: Int) = 140
    override fun getScrollableTracksViewportWidth() = true          // content keeps full panel width
    override fun getScrollableTracksViewportHeight() = false        // content keeps natural height
}
