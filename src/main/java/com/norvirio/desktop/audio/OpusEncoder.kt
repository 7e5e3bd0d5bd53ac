/*
 * Wraps one libopus encoder: the constructor creates the native state, applies bitrate, VBR, LSB
 * depth and complexity, and reads the lookahead. encode returns a fresh packet per frame, and
 * close frees the state, so encode must not run after it.
 */
package com.norvirio.desktop.audio

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** Opus encoder over libopus, set up for restricted low-delay encoding. */
class OpusEncoder(sampleRate: Int, private val channels: Int, bitrate: Int) {
    private val opus = lib ?: error("libopus not available")
    private val state: Pointer
    private val out = ByteArray(4000)
    val lookahead: Int

    init {
        val err = IntByReference()
        state = opus.opus_encoder_create(sampleRate, channels, OPUS_APPLICATION_RESTRICTED_LOWDELAY, err)
            ?: error("opus_encoder_create failed (${err.value})")
        opus.opus_encoder_ctl(state, Opus.OPUS_SET_BITRATE_REQUEST, bitrate)
        opus.opus_encoder_ctl(state, Opus.OPUS_SET_VBR_REQUEST, 1)
        // The input is 16-bit PCM.
        opus.opus_encoder_ctl(state, OPUS_SET_LSB_DEPTH_REQUEST, 16)
        opus.opus_encoder_ctl(state, Opus.OPUS_SET_COMPLEXITY_REQUEST, 5)
        val la = IntByReference()
        opus.opus_encoder_ctl(state, Opus.OPUS_GET_LOOKAHEAD_REQUEST, la)
        lookahead = la.value
    }

    /** Encodes one frame of interleaved 16-bit little-endian PCM. */
    fun encode(pcm: ByteArray, length: Int): ByteArray? {
        val samples = ShortArray(length / 2)
        var o = 0
        var i = 0
        while (i + 1 < length) {
            // Masking the low byte stops sign extension, while the high byte keeps its sign, so
            // bytes 0x34, 0x12 give 0x1234.
            samples[o++] = (((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8))).toShort()
            i += 2
        }
        // Frame size is counted per channel: 3840 stereo bytes become 1920 shorts and 960 frames.
        val n = opus.opus_encode(state, samples, samples.size / channels, out, out.size)
        // out is reused across calls, so the n bytes are copied; zero or an error code yields
        // null.
        return if (n > 0) out.copyOf(n) else null
    }

    fun close() {
        opus.opus_encoder_destroy(state)
    }
}
