package com.norvirio.desktop.audio

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * JNA bindings for libopus, loaded under the library name "opus".
 *
 * Pair [opus_encoder_create] with [opus_encoder_ctl];
 * pair [opus_decoder_create] + [opus_decode].
 */
internal interface Opus : Library {
    // ---- Encoder ----
    fun opus_encoder_create(fs: Int, channels: Int, application: Int, error: IntByReference?): Pointer?

    /** @param frameSize samples per channel (e.g. 960 for 20 ms at 48 kHz) */
    fun opus_encode(
        st: Pointer,
        pcm: ShortArray,
        frameSize: Int,
        data: ByteArray,
        maxData: Int,
    ): Int

    /** ctl(BITRATE_REQUEST, bps) and friends. Returns an OPUS_* status code. */
    fun opus_encoder_ctl(st: Pointer, request: Int, value: Int): Int
    /**
     * Overload for GET requests, where libopus writes the result into the reference.
     */
    fun opus_encoder_ctl(st: Pointer, request: Int, value: IntByReference): Int

    /**
     * Accepts the pointer returned by opus_encoder_create. Each encoder must be destroyed only
     * once.
     */
    fun opus_encoder_destroy(st: Pointer?)

    // ---- Decoder ----
    fun opus_decoder_create(fs: Int, channels: Int, error: IntByReference?): Pointer?

    /**
     * @param data compressed packet, or **null** for packet-loss
     * concealment (PLC) when the packet is missing.
     * @param frameSize max samples per channel the output can hold.
     * @param decodeFec 0 normal decode; 1 = with FEC (recover from next packet)
     * @return samples per channel decoded, or a negative OPUS_* error code
     */
    fun opus_decode(
        st: Pointer,
        data: ByteArray?,
        len: Int,
        pcm: ShortArray,
        frameSize: Int,
        decodeFec: Int,
    ): Int

    /**
     * Frees the decoder state. The pointer must not be passed to opus_decode afterwards.
     */
    fun opus_decoder_destroy(st: Pointer?)

    companion object {
        // CTL request ids from opus_defines.h.
        const val OPUS_SET_BITRATE_REQUEST = 4002
        const val OPUS_SET_VBR_REQUEST = 4006
        const val OPUS_SET_COMPLEXITY_REQUEST = 4010
        /**
         * This is a GET request, so it needs the IntByReference overload of opus_encoder_ctl to read the
         * value back.
         */
        const val OPUS_GET_LOOKAHEAD_REQUEST = 4027
    }
}
