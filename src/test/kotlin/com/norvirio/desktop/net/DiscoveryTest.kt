package com.norvirio.desktop.net

import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.main
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DiscoveryTest {
    @Test
    fun `scan lists a started host as locked with its code and version, and its PIN unseals the advertised key`() {
        val host = Host("Scan")
        host.start()
        val discovery = Discovery()
        val found = LinkedBlockingQueue<Session>()
        val out = ByteArrayOutputStream()
        val saved = System.out
        try {
            discovery.start({ s -> if (s.displayCode == host.displayCode) found += s })
            System.setOut(PrintStream(out, true))
            main(arrayOf("scan"))
        } finally {
            System.setOut(saved); discovery.stop(); host.stop()
        }
        val line = out.toString(Charsets.UTF_8).lines().firstOrNull { it.contains("code ${host.displayCode}") }
        assertTrue(line?.endsWith(":${host.port}  locked (PIN)  code ${host.displayCode}  v3") == true, out.toString())
        val session = found.poll(1, TimeUnit.SECONDS)
        assertNotNull(session)
        assertNotNull(Crypto.decryptBroadcastCode(session!!.enc, host.pin))
    }
}
