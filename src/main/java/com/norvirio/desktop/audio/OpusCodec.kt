package com.norvirio.desktop.audio

import com.sun.jna.Native

/** Encoder application type: trades coding efficiency for lower algorithmic latency. */
internal const val OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051

internal const val OPUS_SET_LSB_DEPTH_REQUEST = 4036

/** 120 ms @ 48 kHz — the max legal Opus frame, to size decode buffers. */
internal const val MAX_FRAME_PER_CHANNEL = 5760

/** 20 ms @ 48 kHz, per channel. */
internal const val FRAME_PER_CHANNEL_20MS = 960

/** The native libopus binding, or null if it can't be loaded. */
internal val lib: Opus? by lazy {
    // A load failure yields null rather than an exception, so opusAvailable can probe without a
    // try/catch.
    runCatching { Native.load("opus", Opus::class.java) }.getOrNull()
}

/** True if a usable libopus was found on this machine. Lazily probes the
 *  native library so this can be called freely without paying the load cost
 *  up front. */
fun opusAvailable(): Boolean = lib != null
