/*
 * tick() advances a sine phase and moves shown 30% of the way toward a target derived from active
 * and level, then repaints. paintComponent draws 32 evenly spaced bars whose heights follow that
 * sine wave scaled by shown.
 */
package com.norvirio.desktop.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import kotlin.math.abs
import kotlin.math.sin

/** Animated level bars: rounded bars whose height eases toward the current level
 *  on each tick. */
class Waveform(private val color: Color) : JComponent() {
    @Volatile var level: Float = 0f
    @Volatile var active: Boolean = false
    private var phase = 0f; private var shown = 0f
    init { maximumSize = Dimension(Int.MAX_VALUE, 50); preferredSize = Dimension(10, 50); alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
    fun tick() {
        // Wrapping at 2π keeps phase bounded without changing any sine value.
        phase = (phase + 0.22f) % (Math.PI.toFloat() * 2f)
        // Active level 0 maps to 0.25 and level 1 to 1.0; when inactive the bars ease down to
        // nothing.
        val target = if (active) 0.25f + 0.75f * level else 0f
        // From 0 toward a target of 1, shown goes 0.3, then 0.51, then 0.657.
        shown += (target - shown) * 0.3f
        repaint()
    }
    override fun paintComponent(g: Graphics) {
        val g2 = g.aa(); val bars = 32; val slot = width.toFloat() / bars; val bw = slot * 0.46f
        for (i in 0 until bars) {
            // Each bar is shifted 0.5 radians along the wave, and its height factor ranges from
            // 0.12 to 1.
            val h = (0.12f + 0.88f * abs(sin(phase + i * 0.5f))) * shown * height
            // A 3px floor keeps every bar visible even when shown is 0.
            val hh = h.coerceAtLeast(3f)
            val x = i * slot + (slot - bw) / 2f
            g2.color = color
            g2.fill(RoundRectangle2D.Float(x, (height - hh) / 2f, bw, hh, bw, bw))
        }
    }
}
