package com.norvirio.desktop.net

import java.util.Base64

data class Session(
    val name: String,
    val host: String,
    val port: Int,
    val displayCode: String,
    val locked: Boolean,
    val enc: String,
    val protocol: Int,
) {
    /** Decoded code bytes, or null when locked, empty or not valid Base64. */
    fun openCode(): ByteArray? = if (!locked && enc.isNotEmpty()) {
        // runCatching turns the decoder's exception for malformed Base64 into null instead of
        // throwing.
        runCatching { Base64.getDecoder().decode(enc) }.getOrNull()
    } else null
}
