/*
 * Opens a 48 kHz capture line, trying stereo and then mono, each first on the named mixer and then
 * on the system default. read always yields stereo bytes, copying each mono sample into both
 * channels.
 */
package com.norvirio.desktop.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

class SystemCapture(mixerName: String? = null) : AudioCapture {
    private val line: TargetDataLine
    private val nativeChannels: Int

    init {
        val mixer = mixerByName(mixerName)
        var opened: TargetDataLine? = null
        var chans = 2
        // Prefer 48 kHz stereo; fall back to mono (duplicated to both channels).
        for (fmt in listOf(fmt(2), fmt(1))) {
            val info = DataLine.Info(TargetDataLine::class.java, fmt)
            // A null mixer means AudioSystem.getLine; any failure in getLine, the cast or open
            // turns that attempt into null so the next one runs.
            opened = listOf(mixer, null).firstNotNullOfOrNull { m ->
                runCatching {
                    val l = (m?.getLine(info) ?: AudioSystem.getLine(info)) as TargetDataLine
                    l.open(fmt, 15360)
                    l
                }.getOrNull()
            }
            if (opened != null) {
                chans = fmt.channels
                break
            }
        }
        line = opened ?: error("This input does not support the audio NorviRio needs (48 kHz PCM). Pick a different source.")
        nativeChannels = chans
    }

    override fun start() = line.start()

    override fun read(buf: ByteArray): Int {
        if (nativeChannels == 2) return line.read(buf, 0, buf.size)
        // Half as many bytes are read because each 2-byte mono sample becomes 4 bytes; a 3840-byte
        // buf reads at most 1920.
        val mono = ByteArray(buf.size / 2)
        val n = line.read(mono, 0, mono.size)
        var o = 0
        var i = 0
        while (i + 1 < n) {
            buf[o++] = mono[i]; buf[o++] = mono[i + 1]
            buf[o++] = mono[i]; buf[o++] = mono[i + 1]
            i += 2
        }
        return o
    }

    override fun close() {
        // Separate wrappers let close run even when stop throws.
        runCatching { line.stop() }; runCatching { line.close() }
    }
}
