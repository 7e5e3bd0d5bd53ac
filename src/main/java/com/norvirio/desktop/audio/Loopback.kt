package com.norvirio.desktop.audio

import com.sun.jna.Native

/**
 * OS-level system-audio ("loopback") capture, routed through the native
 * `norvirio_loopback` library.
 *
 * If the native library can't be loaded, [available] is false and every call
 * returns a failure value or does nothing.
 */
object Loopback {
    /** Sentinel "mixer name" used in [com.norvirio.desktop.audio.AudioSource]
     *  to mean "capture OS system audio via the native loopback library". */
    const val SOURCE = "@loopback"

    /**
     * Loaded once when the object initialises. A load failure leaves lib null instead of throwing.
     */
    private val lib: LoopbackLib? = runCatching {
        Native.load("norvirio_loopback", LoopbackLib::class.java)
    }.getOrNull()

    /**
     * lib never changes after initialisation, so this value is fixed for the life of the process.
     */
    val available: Boolean get() = lib != null

    /** Start system-audio loopback capture. Returns true on success. */
    fun start(): Boolean = lib?.se_start() == 0

    /** Read up to [frames] stereo frames into [dst]. Returns the frame count,
     *  or negative on error/unavailability. */
    fun read(dst: ShortArray, frames: Int): Int = lib?.se_read(dst, frames) ?: -1

    /** Current library status code; 1 when the library isn't available. */
    fun status(): Int = lib?.se_status() ?: 1

    /**
     * Does nothing when the native library isn't loaded.
     */
    fun stop() {
        lib?.se_stop()
    }
}
