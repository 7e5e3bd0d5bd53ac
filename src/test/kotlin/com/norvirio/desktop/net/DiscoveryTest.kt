/*
 * Starts a real Host, runs Discovery alongside runMain("scan"), and checks both views of that
 * host: the printed scan line for its display code, and the Session that Discovery delivered,
 * whose sealed key the host's PIN must unseal.
 */
package com.norvirio.desktop.net

import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.runMain
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DiscoveryTest {
    @Test
    fun `scan lists a started host as locked with its code and version, and its PIN unseals the advertised key`() {
        val host = Host("Scan")
        host.start()
        val discovery = Discovery()
        val found = LinkedBlockingQueue<Session>()
        val out = try {
            // Only sessions carrying this host's display code are queued, so other hosts on the
            // network do not affect the test.
            discovery.start({ s -> if (s.displayCode == host.displayCode) found += s })
            runMain("scan")
        } finally {
            discovery.stop(); host.stop()
        }
        val line = out.lines().firstOrNull { it.contains("code ${host.displayCode}") }
        // The line must end with the host's port, the locked marker, its code and v3.
        assertTrue(line?.endsWith(":${host.port}  locked (PIN)  code ${host.displayCode}  v3") == true, out)
        val session = found.poll(1, TimeUnit.SECONDS)
        assertNotNull(session)
        assertNotNull(Crypto.decryptBroadcastCode(session!!.enc, host.pin))
    }
}
