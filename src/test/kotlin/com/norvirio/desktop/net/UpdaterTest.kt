/*
 * Tests Updater.checkForUpdate against ManifestServer, whose JSON body each test sets before
 * starting it, and tests the private isNewer through reflection. A manifest naming 1.2.0 is
 * offered as an UpdateInfo, while 1.1.0 or a stopped server gives null.
 */
package com.norvirio.desktop.net

import com.norvirio.desktop.ManifestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UpdaterTest {
    /**
     * isNewer is private on the Updater object, so it is invoked reflectively with Updater as the
     * receiver.
     */
    private fun isNewer(remote: String, current: String) =
        Updater::class.java.getDeclaredMethod("isNewer", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(Updater, remote, current) as Boolean

    @Test
    fun `a newer version in the local manifest is offered with its url and notes`() {
        ManifestServer.body = """{"version":"1.2.0","url":"http://127.0.0.1/get","notes":"n"}"""
        ManifestServer.start()
        assertEquals(UpdateInfo("1.2.0", "http://127.0.0.1/get", "n"), Updater.checkForUpdate())
    }

    @Test
    fun `the current version or an unreachable manifest offers nothing`() {
        ManifestServer.body = """{"version":"1.1.0","url":"u","notes":"n"}"""
        ManifestServer.start()
        assertNull(Updater.checkForUpdate())
        // After stop nothing serves the port, and checkForUpdate must return null for the 1.2.0
        // body it can no longer fetch.
        ManifestServer.stop()
        ManifestServer.body = """{"version":"1.2.0","url":"u","notes":"n"}"""
        assertNull(Updater.checkForUpdate())
    }

    @Test
    fun `versions compare part by part as numbers, and missing url and notes read empty`() {
        // Parts compare as numbers: 10 is greater than 9 here, although the string "1.10.0" sorts
        // before "1.9.0".
        assertEquals(true, isNewer("1.10.0", "1.9.0"))
        assertEquals(false, isNewer("1.9.0", "1.10.0"))
        // A missing trailing part counts as equal in both directions, so neither 1.2 nor 1.2.0 is
        // newer than the other.
        assertEquals(false, isNewer("1.2", "1.2.0"))
        assertEquals(false, isNewer("1.2.0", "1.2"))
        // The body has no url or notes keys, and the result must hold empty strings for them.
        ManifestServer.body = """{"version":"1.2.0"}"""
        ManifestServer.start()
        assertEquals(UpdateInfo("1.2.0", "", ""), Updater.checkForUpdate())
    }
}
