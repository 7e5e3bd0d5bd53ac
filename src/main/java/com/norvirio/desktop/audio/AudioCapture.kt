package com.norvirio.desktop.audio

/** A source of streaming PCM16 s16le stereo audio (mic, or system loopback). */
interface AudioCapture {
    /** Open and start; throws if the source can't be used. */
    fun start()
    /**
     * Returns the number of bytes written into buf, or a non-positive value when nothing was read.
     */
    fun read(buf: ByteArray): Int
    fun close()
}
