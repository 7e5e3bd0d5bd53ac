/*
 * Checks that Crypto's frame and broadcast-code decryption return null on bad input: a wrong key,
 * a payload one byte shorter than Protocol.GCM_IV, a wrong PIN, or a string that is not Base64.
 */
package com.norvirio.desktop.core

import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CryptoTest {
    @Test
    fun `a wrong key, a payload shorter than the IV, a wrong PIN and malformed Base64 all give null`() {
        val code = Crypto.randomBytes(16)
        val sealed = Crypto.encryptFrame(code, ByteArray(64))!!
        assertNull(Crypto.decryptFrame(Crypto.randomBytes(16), sealed))
        assertNull(Crypto.decryptFrame(code, sealed.copyOf(Protocol.GCM_IV - 1)))
        val sealedCode = Crypto.encryptBroadcastCode(code, "123456")
        assertNull(Crypto.decryptBroadcastCode(sealedCode, "654321"))
        assertNull(Crypto.decryptBroadcastCode("%%not-base64%%", "123456"))
    }
}
