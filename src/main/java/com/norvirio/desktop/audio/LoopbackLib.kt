package com.norvirio.desktop.audio

import com.sun.jna.Library

/**
 * JNA binding to the native `norvirio_loopback` library — the OS-level
 * system-audio capture that backs the [Loopback] object. Method names mirror
 * the native functions (`se_start` / `se_read` / `se_status` / `se_stop`).
 */
internal interface LoopbackLib : Library {
    fun se_start(): Int
    /**
     * dst must hold frames × 2 shorts. Returns the frames read, or a negative value on error.
     */
    fun se_read(dst: ShortArray, frames: Int): Int
    fun se_status(): Int
    fun se_stop()
}
