package com.norvirio.desktop.audio

/** [AudioCapture] that reads interleaved stereo PCM16 s16le at 48 kHz from the
 *  native [Loopback] library instead of a Java Sound mixer. */
class LoopbackCapture : AudioCapture {

    // Read into interleaved S16 first, then repacked to little-endian bytes
    // on read() for callers that consume raw PCM bytes.
    private val frames = FRAME_PER_CHANNEL_20MS
    /**
     * Two shorts per stereo frame, so 960 frames hold 1920 samples.
     */
    private val shorts = ShortArray(frames * 2)

    init {
        // Fails at construction, so an instance only exists when the native library loaded.
        if (!Loopback.available) throw IllegalStateException("System-audio capture is not available on this system.")
    }

    override fun start() {
        if (!Loopback.start()) throw IllegalStateException("Could not start system-audio capture (code ${Loopback.status()}).")
    }

    override fun read(buf: ByteArray): Int {
        val got = Loopback.read(shorts, frames)
        // Zero and negative counts (no data, error, unavailable) are passed through unchanged.
        if (got <= 0) return got
        var o = 0
        var i = 0
        val n = got * 2
        // buf must hold at least got × 4 bytes, so a full read of 960 frames writes 3840 bytes.
        while (i < n) {
            val s = shorts[i++].toInt()
            buf[o++] = (s and 0xff).toByte()
            buf[o++] = ((s shr 8) and 0xff).toByte()
        }
        return o
    }

    override fun close() = Loopback.stop()
}
