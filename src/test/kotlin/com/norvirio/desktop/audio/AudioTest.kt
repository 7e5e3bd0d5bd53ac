/*
 * Exercises the audio layer against real devices and codecs: loopback capture of a tone playing
 * into the default sink, SyncedPlayer's buffering around a resync, pcmLevel's edge cases, and an
 * Opus encode, decode and conceal of one 20 ms frame. Each test closes what it opens in finally.
 */
package com.norvirio.desktop.audio

import com.norvirio.desktop.playTone
import com.norvirio.desktop.tone
import com.norvirio.desktop.waitUntil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AudioTest {
    @Test
    fun `System audio capture reads what plays into the default sink`() {
        assertTrue(Loopback.available, "stubs/libnorvirio_loopback.so was not found")
        val cap = LoopbackCapture()
        cap.start()
        // 3840 bytes is one 20 ms frame: 48 kHz × 20 ms = 960 frames × 2 channels × 2 bytes.
        val buf = ByteArray(3840)
        try {
            playTone(3_000)
            // The tone plays for 3 s on its own thread, and the capture gets up to 4 s to return a
            // full, non-silent read.
            assertTrue(waitUntil(4_000) { cap.read(buf) == 3840 && pcmLevel(buf, 3840) > 0f })
        } finally {
            cap.close()
        }
    }

    @Test
    fun `after a resync the player buffers the playout delay again before it measures the buffer`() {
        val player = SyncedPlayer()
        val pcm = tone(20)
        try {
            repeat(6) { player.feed(0, pcm) }
            assertTrue(player.bufferedMs > 0)
            Thread.sleep(300)
            player.resync()
            player.feed(0, pcm)
            // Right after resync the player refills its playout delay, so one 20 ms frame still
            // leaves bufferedMs at 0; five more frames must make it nonzero.
            assertEquals(0, player.bufferedMs)
            repeat(5) { player.feed(0, pcm) }
            assertNotEquals(0, player.bufferedMs)
        } finally {
            player.close()
        }
    }

    @Test
    fun `pcmLevel is 0 for silence, drops a trailing odd byte and clips full scale to 1`() {
        assertEquals(0f, pcmLevel(ByteArray(3840), 3840))
        // Three little-endian 16-bit samples of 1024 plus a stray 0x7f byte; length 7 must read
        // like 6, and length 1 holds no whole sample.
        val quiet = byteArrayOf(0, 4, 0, 4, 0, 4, 0x7f)
        assertEquals(pcmLevel(quiet, 6), pcmLevel(quiet, 7))
        assertEquals(0f, pcmLevel(quiet, 1))
        // Each sample's bytes are 0xff, 0x7f, which is 32767 little-endian, and that must clip to
        // exactly 1.
        val full = ByteArray(3840) { if (it % 2 == 0) -1 else 0x7f }
        assertEquals(1f, pcmLevel(full, full.size))
    }

    @Test
    fun `a 20 ms frame round-trips through Opus and a lost one is concealed with 20 ms`() {
        val pcm = tone(20)
        val enc = OpusEncoder(48000, 2, 96000)
        val dec = OpusDecoder(48000, 2)
        try {
            val packet = enc.encode(pcm, pcm.size)!!
            // The packet must be non-empty and smaller than the 3840-byte PCM it encodes.
            assertTrue(packet.size in 1 until pcm.size)
            assertEquals(3840, dec.decode(packet, packet.size)?.size)
            // conceal() stands in for a lost packet and must still yield one 20 ms frame.
            assertEquals(3840, dec.conceal()?.size)
        } finally {
            enc.close(); dec.close()
        }
    }
}
