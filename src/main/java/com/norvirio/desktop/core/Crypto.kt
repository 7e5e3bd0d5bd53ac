/*
 * Seals audio frames with AES-GCM under a shared code, computes HMAC-SHA256 tags, and wraps that
 * code under a six-digit PIN. encryptFrame and decryptFrame mirror each other: the first prepends
 * a random Protocol.GCM_IV-byte IV to ciphertext plus 128-bit tag, and the second splits it back
 * off. The broadcast-code pair derives an AES-128 key from the PIN with PBKDF2 and a random
 * 16-byte salt, so both must keep the same iteration count, key length and salt||IV||ciphertext
 * layout. One SecureRandom supplies IVs, salts and PINs.
 */
package com.norvirio.desktop.core

import java.security.SecureRandom
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM helpers + PBKDF2 PIN-sealing.
 *
 * Audio frame layout:  IV(12) || ciphertext || GCM-tag(16).
 */
object Crypto {
    private val rng = SecureRandom()

    /**
     * Fills a new array of n bytes from the shared generator; n of 0 gives an empty array.
     */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    /** Encrypts the first [len] bytes of [data] into a new IV || ciphertext frame. Returns null on failure. */
    fun encryptFrame(code: ByteArray, data: ByteArray, len: Int = data.size): ByteArray? = try {
        // Each frame needs its own IV, since GCM under one key loses confidentiality and integrity
        // if an IV repeats.
        val iv = randomBytes(Protocol.GCM_IV)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(code, "AES"), GCMParameterSpec(128, iv))
        // Only data[0, len) is encrypted, and the tag adds 16 bytes, so a 3840-byte capture frame
        // becomes 3856 bytes, or 3868 with the IV.
        val ct = c.doFinal(data, 0, len)
        iv + ct
    } catch (e: Exception) { null }

    fun decryptFrame(code: ByteArray, payload: ByteArray): ByteArray? = try {
        // A payload shorter than the IV, a wrong code, or a tampered body throws here or in
        // doFinal and yields null.
        val iv = payload.copyOfRange(0, Protocol.GCM_IV)
        val body = payload.copyOfRange(Protocol.GCM_IV, payload.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(code, "AES"), GCMParameterSpec(128, iv))
        c.doFinal(body)
    } catch (e: Exception) { null }

    fun hmac(code: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(code, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /**
     * Uniform over 0..999999 and zero-padded, so 4217 becomes "004217".
     */
    fun generatePin(): String = "%06d".format(rng.nextInt(1_000_000))

    /** E(code) under a PIN → base64(salt(16)||IV(12)||ciphertext). */
    fun encryptBroadcastCode(code: ByteArray, pin: String): String {
        val salt = randomBytes(16)
        val iv = randomBytes(Protocol.GCM_IV)
        // These parameters must match decryptBroadcastCode, or every PIN fails there.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 100_000, 128)).encoded
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(salt + iv + c.doFinal(code))
    }

    /** D(b64) under a PIN → code, or null if the PIN is wrong or the input is malformed. */
    fun decryptBroadcastCode(sealedB64: String, pin: String): ByteArray? = try {
        // Offsets mirror encryptBroadcastCode: bytes 0-15 salt, 16-27 IV, the rest ciphertext with
        // tag; a wrong PIN fails the tag check.
        val blob = Base64.getDecoder().decode(sealedB64)
        val salt = blob.copyOfRange(0, 16)
        val iv = blob.copyOfRange(16, 16 + Protocol.GCM_IV)
        val ct = blob.copyOfRange(16 + Protocol.GCM_IV, blob.size)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 100_000, 128)).encoded
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.doFinal(ct)
    } catch (e: Exception) { null }
}
