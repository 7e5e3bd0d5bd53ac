package com.norvirio.desktop.audio

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

class OpusDecoder(sampleRate: Int, private val channels: Int) {
    /**
     * Throws during construction when libopus is missing, so check opusAvailable first.
     */
    private val opus = lib ?: error("libopus not available")
    /**
     * Sized for the largest legal frame so no packet can overflow it, e.g. 5760 × 2 channels =
     * 11,520 shorts.
     */
    private val scratch = ShortArray(MAX_FRAME_PER_CHANNEL * channels)
    private val state: Pointer

    init {
        val err = IntByReference()
        // opus_decoder_create(Fs: sample rate, channels, error: status ptr?)
        state = opus.opus_decoder_create(sampleRate, channels, err)
            ?: error("opus_decoder_create failed (${err.value})")
    }

    /** Decode one packet -> PCM16 LE bytes (interleaved per `channels`),
     *  or null on a bad packet. */
    fun decode(packet: ByteArray, length: Int): ByteArray? =
        run(packet, length, MAX_FRAME_PER_CHANNEL)

    /** Packet-loss concealment for one missing 20 ms packet. */
    fun conceal(): ByteArray? = run(null, 0, FRAME_PER_CHANNEL_20MS)

    private fun run(packet: ByteArray?, length: Int, frameSize: Int): ByteArray? {
        // FEC is off here. frameSize caps how many samples per channel are written into scratch.
        val samplesPerChan = opus.opus_decode(state, packet, length, scratch, frameSize, 0)
        // Negative error codes and empty output both become null.
        if (samplesPerChan <= 0) return null
        // decoded shorts = samplesPerChan * channels, little-endian bytes
        val total = samplesPerChan * channels
        // Two bytes per sample, so 960 stereo samples per channel give 3,840 bytes.
        val out = ByteArray(total * 2)
        var i = 0
        for (s in 0 until total) {
            val v = scratch[s].toInt()
            out[i++] = (v and 0xff).toByte()
            out[i++] = ((v shr 8) and 0xff).toByte()
        }
        return out
    }

    /**
     * Frees the native state. Call it once, and don't call decode or conceal after it.
     */
    fun close() {
        opus.opus_decoder_destroy(state)
    }
}
