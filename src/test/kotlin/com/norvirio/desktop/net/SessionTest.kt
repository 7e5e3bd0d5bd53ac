/*
 * Checks Session.openCode: only an unlocked session whose enc holds valid Base64 yields bytes,
 * while a locked session, an empty enc or malformed text yields null.
 */
package com.norvirio.desktop.net

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SessionTest {
    /**
     * Only locked and enc vary between cases; every other constructor argument is fixed.
     */
    private fun session(locked: Boolean, enc: String) = Session("S", "127.0.0.1", 1, "123456", locked, enc, 3)

    @Test
    fun `openCode decodes an open session's code and gives null when locked, empty or not Base64`() {
        assertArrayEquals(byteArrayOf(1, 2, 3), session(false, "AQID").openCode())
        assertNull(session(true, "AQID").openCode())
        assertNull(session(false, "").openCode())
        assertNull(session(false, "not base64!").openCode())
    }
}
