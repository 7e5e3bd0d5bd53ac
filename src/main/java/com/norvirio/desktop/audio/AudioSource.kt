package com.norvirio.desktop.audio

/** One capture source offered in the picker: a friendly [label] plus the
 *  [mixerName] that opens it. [mixerName] may be [Loopback.SOURCE]
 *  ("@loopback"), which means "capture OS-level system audio" (see
 *  [Loopback]) rather than a real Java Sound mixer. */
data class AudioSource(val label: String, val mixerName: String)
