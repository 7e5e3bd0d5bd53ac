/*
 * Drives the real AppWindow through Swing: launchUi runs once for the class while ManifestServer
 * offers 1.2.0, and tests find components by walking the window's component tree. They check the
 * side rail's update label, that Start broadcast and Stop broadcast toggle the button text and the
 * status pill, and that a search on the listen page lists a Host the test started. Clicks run on
 * the EDT through invokeAndWait, so assertions made right after a click see the state its handler
 * left.
 */
package com.norvirio.desktop.ui

import com.norvirio.desktop.ManifestServer
import com.norvirio.desktop.net.Host
import com.norvirio.desktop.waitUntil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities

class AppWindowTest {
    companion object {
        /**
         * One window is shared by every test, so each test sees state left by the earlier ones;
         * open sets it before any test runs.
         */
        private lateinit var window: AppWindow

        @BeforeAll @JvmStatic
        fun open() {
            ManifestServer.body = """{"version":"1.2.0","url":"http://127.0.0.1/get","notes":"n"}"""
            ManifestServer.start()
            launchUi()
            // Waits up to 10 s for a visible AppWindow before taking it from Frame.getFrames.
            assertTrue(waitUntil(10_000) { Frame.getFrames().any { it is AppWindow && it.isVisible } })
            window = Frame.getFrames().first { it is AppWindow } as AppWindow
        }
    }

    /**
     * Lists c and then every descendant, depth first in container order; a component that is not a
     * Container adds only itself.
     */
    private fun all(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    private inline fun <reified T : Component> find(): List<T> = all(window).filterIsInstance<T>()

    private fun button(text: String) = find<JButton>().first { it.text == text }

    /**
     * StatusPill keeps its label in the private field text, which is read here by reflection.
     */
    private fun pillText(pill: StatusPill) =
        StatusPill::class.java.getDeclaredField("text").apply { isAccessible = true }.get(pill)

    private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    @Test
    fun `the side rail offers the update that the manifest names`() {
        assertTrue(waitUntil(5_000) { find<JLabel>().any { it.isVisible && it.text == "Update to v1.2.0" } })
    }

    @Test
    fun `Start broadcast starts a host and Stop broadcast ends it`() {
        val btn = button("Start broadcast")
        val status = find<StatusPill>().first()
        onEdt { btn.doClick() }
        assertEquals("Stop broadcast", btn.text)
        assertEquals("Broadcasting", pillText(status))
        onEdt { btn.doClick() }
        assertEquals("Start broadcast", btn.text)
        assertEquals("Ready", pillText(status))
    }

    @Test
    fun `Find broadcasts nearby lists a running host`() {
        val host = Host("Nearby")
        host.start()
        try {
            val list = find<SessionJList>().first()
            val nav = find<NavItem>().first { it.id == "listen" }
            // Sends a synthetic mouse press to every listener on the listen NavItem, as a user's
            // click would, to select that item.
            onEdt { nav.mouseListeners.forEach { it.mousePressed(MouseEvent(nav, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)) } }
            onEdt { button("Find broadcasts nearby").doClick() }
            // Discovery results arrive over time, so the list model is polled for up to 15 s until
            // it holds the host's display code.
            assertTrue(waitUntil(15_000) {
                (0 until list.model.size).any { list.model.getElementAt(it).displayCode == host.displayCode }
            })
        } finally {
            host.stop()
        }
    }
}
