package com.norvirio.desktop.net

import com.norvirio.desktop.ErrLog
import com.norvirio.desktop.audio.opusAvailable
import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.playTone
import com.norvirio.desktop.waitUntil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * A listener given the code that the host's PIN unseals plays a tone that the host captures from
 * the null sink's monitor, in [mode], until the host stops.
 */
private fun listenUntilHostEnds(mode: String) {
    ErrLog.install()
    val host = Host("Listen")
    host.start()
    val part = Participant("127.0.0.1", host.port, Crypto.decryptBroadcastCode(host.encB64, host.pin)!!)
    val from = ErrLog.text().length
    try {
        part.start()
        playTone(6_000)
        assertTrue(waitUntil(8_000) { part.level > 0f }, "no audio reached the listener")
        assertTrue(ErrLog.text().substring(from).contains("connected, synced (rtt 0 ms), $mode"), ErrLog.text())
    } finally {
        host.stop()
    }
    assertTrue(waitUntil(3_000) { ErrLog.text().substring(from).contains("host ended the broadcast") }, ErrLog.text())
    part.stop()
}

class ListenerTest {
    @Test
    fun `a listener plays the host's audio over Opus and UDP until the host stops`() {
        assertTrue(opusAvailable())
        listenUntilHostEnds("Opus/UDP")
    }

    @Test
    fun `a datagram that does not decrypt holds back none of the frames after it`() {
        val host = Host("Stray")
        host.start()
        val part = Participant("127.0.0.1", host.port, Crypto.decryptBroadcastCode(host.encB64, host.pin)!!)
        val udp = Participant::class.java.getDeclaredField("udp").apply { isAccessible = true }
        try {
            part.start()
            assertTrue(waitUntil(5_000) { udp.get(part) != null })
            // An Opus header with a sequence number far ahead of the host's, and no sealed payload.
            val stray = ByteBuffer.allocate(17).put(1).putLong(1_000_000).putLong(System.nanoTime()).array()
            DatagramSocket().use {
                it.send(DatagramPacket(stray, 17, InetAddress.getLoopbackAddress(), (udp.get(part) as DatagramSocket).localPort))
            }
            // Once the frames sent before it are played, only a frame decoded after it sets a level.
            Thread.sleep(300)
            Participant::class.java.getDeclaredField("level").apply { isAccessible = true }.setFloat(part, 0f)
            playTone(3_000)
            assertTrue(waitUntil(5_000) { part.level > 0f }, "no frame decoded after the stray datagram")
        } finally {
            part.stop(); host.stop()
        }
    }

    @Test
    fun `a listener with a wrong code is dropped by the host`() {
        ErrLog.install()
        val host = Host("Wrong")
        host.start()
        val from = ErrLog.text().length
        val part = Participant("127.0.0.1", host.port, Crypto.randomBytes(16))
        try {
            part.start()
            assertTrue(waitUntil(5_000) { ErrLog.text().substring(from).contains("auth failed — dropping listener") })
            assertTrue(waitUntil(2_000) { host.listenerCount == 0 })
            assertEquals(0f, part.level)
        } finally {
            part.stop(); host.stop()
        }
    }
}

/** Runs where JNA can't see libopus (the surefire execution `pcm`). */
@Tag("pcm")
class PcmListenerTest {
    @Test
    fun `without libopus a listener plays the host's audio over PCM and TCP until the host stops`() {
        assertFalse(opusAvailable())
        listenUntilHostEnds("PCM")
    }
}
