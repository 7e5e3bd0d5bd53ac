package com.norvirio.desktop.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/** Minimal wrapper over a system output line opened for playback. */
class SystemPlayback(mixerName: String? = null) {
    private val line: SourceDataLine

    init {
        val mixer = mixerByName(mixerName)
        val info = DataLine.Info(SourceDataLine::class.java, PCM_FORMAT)
        // Try the named mixer, then the default line; a missing mixer, a line of another type or a
        // failed open falls through.
        line = (runCatching { (mixer?.getLine(info) as? SourceDataLine)?.also { it.open(PCM_FORMAT) } }
            .getOrNull()
            ?: runCatching { (AudioSystem.getLine(info) as SourceDataLine).also { it.open(PCM_FORMAT) } }
                .getOrNull())
            ?: error("This output device could not be opened for 48 kHz stereo playback.")
    }

    fun start() = line.start()

    /** Writes PCM; blocks when the system buffer is full. */
    fun write(buf: ByteArray, len: Int = buf.size): Int = line.write(buf, 0, len)

    fun available(): Int = line.available()

    /** Frames consumed by the output device so far. */
    fun framePosition(): Long = line.longFramePosition

    /** Discards the bytes queued in the line's buffer. */
    fun flush() = line.flush()

    fun close() {
        // Kept separate so a failing stop does not skip close.
        runCatching { line.stop() }
        runCatching { line.close() }
    }
}
