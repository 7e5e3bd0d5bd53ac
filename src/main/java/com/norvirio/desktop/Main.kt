/*
 * Dispatches on the first command-line argument to one mode: the window UI when there is none,
 * device listing, a self-test, a LAN scan, a headless host, an interactive join, or a direct
 * listen. Scan and join both run a Discovery for a fixed six seconds. During that time they
 * collect sessions into a shared list, skipping any with a blank display code or a name already
 * seen, and then stop discovery. Join and listen both end by building a Participant from host,
 * port and broadcast-code bytes. Join gets those bytes from a PIN or the open advertisement, while
 * listen decodes them from Base64. Host and participant modes block on standard input until Enter
 * and then call stop.
 */
package com.norvirio.desktop

import com.norvirio.desktop.audio.OpusDecoder
import com.norvirio.desktop.audio.OpusEncoder
import com.norvirio.desktop.audio.listInputs
import com.norvirio.desktop.audio.listOutputs
import com.norvirio.desktop.audio.opusAvailable
import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.core.Protocol
import com.norvirio.desktop.net.Discovery
import com.norvirio.desktop.net.Host
import com.norvirio.desktop.net.Participant
import com.norvirio.desktop.net.Session
import com.norvirio.desktop.ui.launchUi
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * NorviRio Desktop.
 *
 *   norvirio                              window UI (default)
 *   norvirio host [device]                broadcast on the LAN (headless)
 *   norvirio join                         find a host and listen (headless)
 *   norvirio listen <host> <port> <code>  play a session's audio on this machine
 *   norvirio scan                         list sessions on the LAN
 *   norvirio devices                      list audio inputs/outputs
 *   norvirio test                         self-test crypto + Opus
 */
fun main(args: Array<String>) {
    // An empty argument array gives null and opens the window; any unrecognised word falls through
    // to the usage text at the end.
    val cmd = args.firstOrNull()
    when {
        cmd == null -> launchUi()
        cmd == "devices" -> {
            println("Audio inputs (pick your system/monitor source to host):")
            listInputs().forEach { println("  $it") }
            println("Audio outputs (listener playback):")
            listOutputs().forEach { println("  $it") }
        }
        cmd == "test" -> selfTest()
        cmd == "scan" -> {
            val discovery = Discovery()
            // Sessions arrive through the discovery callback and are read here after the sleep, so
            // a thread-safe list is used.
            val found = CopyOnWriteArrayList<Session>()
            println("Scanning for NorviRio sessions on this network (6s)...")
            discovery.start({ s ->
                if (s.displayCode.isNotBlank() && found.none { it.name == s.name }) {
                    found += s
                    val lock = if (s.locked) "locked (PIN)" else "open"
                    println("  ${s.name}  ${s.host}:${s.port}  $lock  code ${s.displayCode}  v${s.protocol}")
                }
            })
            // Only sessions reported within this fixed window are listed; anything arriving after
            // stop is ignored.
            Thread.sleep(6_000)
            discovery.stop()
            if (found.isEmpty()) println("No sessions found. Make sure a host is broadcasting on the same WiFi.")
        }
        cmd == "host" -> {
            val captureSource = args.getOrNull(1)
            val host = Host(captureMixer = captureSource)
            host.start()
            println("Press Enter to stop broadcasting.")
            // readlnOrNull returns null at end of input, so with closed standard input the host
            // stops at once.
            readlnOrNull()
            host.stop()
        }
        cmd == "join" -> {
            val discovery = Discovery()
            val found = CopyOnWriteArrayList<Session>()
            println("Looking for NorviRio sessions (6s)...")
            discovery.start({ s -> if (s.displayCode.isNotBlank() && found.none { it.name == s.name }) found += s })
            Thread.sleep(6_000)
            discovery.stop()
            if (found.isEmpty()) { println("No sessions found. Make sure a host is broadcasting on the same WiFi."); return }
            found.forEachIndexed { i, s ->
                println("  [${i + 1}] ${s.name}  ${s.host}:${s.port}  ${if (s.locked) "locked" else "open"}  code ${s.displayCode}")
            }
            // A single result is taken without asking. Otherwise the typed number is one-based:
            // "2" selects index 1, while empty or non-numeric input becomes 0, then index -1,
            // which getOrNull turns into null and the "No session chosen" branch.
            val pick = if (found.size == 1) found[0] else {
                print("Which session? [1-${found.size}]: ")
                found.getOrNull((readlnOrNull()?.trim()?.toIntOrNull() ?: 0) - 1)
            } ?: run { println("No session chosen."); return }

            val code = if (pick.locked) {
                print("PIN for \"${pick.name}\": ")
                val pin = readlnOrNull()?.trim().orEmpty()
                // A null result is reported as a wrong PIN, and nothing is joined.
                Crypto.decryptBroadcastCode(pick.enc, pin) ?: run { println("Wrong PIN."); return }
            } else {
                // Open sessions carry their code directly, and a null from openCode aborts the
                // join.
                pick.openCode() ?: run { println("That session advertised no usable code."); return }
            }
            println("Joining ${pick.name} at ${pick.host}:${pick.port}")
            val part = Participant(pick.host, pick.port, code)
            part.start()
            println("Listening. Press Enter to stop.")
            readlnOrNull()
            part.stop()
        }
        cmd == "listen" -> {
            // A missing argument throws here with the usage message. A non-numeric port or invalid
            // Base64 in the next lines also throws before anything connects.
            require(args.size >= 4) { "usage: listen <host> <port> <base64-broadcast-code>" }
            val host = args[1]
            val port = args[2].toInt()
            val code = Base64.getDecoder().decode(args[3])
            println("NorviRio Desktop — connecting to $host:$port")
            val part = Participant(host, port, code)
            part.start()
            println("Listening. Press Enter to stop.")
            readlnOrNull()
            part.stop()
        }
        else -> {
            println("NorviRio Desktop")
            println("  (no args)  open the window   |   host   |   join   |   scan   |   listen   |   devices   |   test")
        }
    }
}

/**
 * Prints the protocol constants and then exercises frame encryption, wrong-key rejection, HMAC
 * comparison, PIN sealing and, when available, an Opus encode and decode, printing one OK or
 * FAILED line per check.
 */
private fun selfTest() {
    println("NorviRio Desktop")
    println("  protocol version : ${Protocol.PROTOCOL_VERSION}  (must match Android)")
    println("  service type     : ${Protocol.SERVICE_TYPE}")
    println("  audio            : ${Protocol.SAMPLE_RATE} Hz, ${Protocol.CHANNELS} ch, Opus ${Protocol.OPUS_BITRATE} bps")

    // Sixteen random bytes match the AES-128 key size named in the output below.
    val code = Crypto.randomBytes(16)
    val plain = Crypto.randomBytes(Protocol.CAPTURE_FRAME_BYTES)
    val sealed = Crypto.encryptFrame(code, plain)
    val roundTrip = sealed?.let { Crypto.decryptFrame(code, it) }
    val ok = roundTrip != null && roundTrip.contentEquals(plain)
    println("  AES-128-GCM      : ${if (ok) "OK (round trip verified)" else "FAILED"}")
    // Decrypting with a fresh random key is expected to yield null.
    val wrong = Crypto.decryptFrame(Crypto.randomBytes(16), sealed!!) == null
    println("  wrong-key reject : ${if (wrong) "OK" else "FAILED"}")
    val nonce = Crypto.randomBytes(16)
    val proofOk = Crypto.constantTimeEquals(Crypto.hmac(code, nonce), Crypto.hmac(code, nonce))
    println("  HMAC join proof  : ${if (proofOk) "OK" else "FAILED"}")
    val pin = Crypto.generatePin()
    val sealedCode = Crypto.encryptBroadcastCode(code, pin)
    val reopened = Crypto.decryptBroadcastCode(sealedCode, pin)
    // The wrong PIN is chosen so it always differs from the generated one: "111111" when the PIN
    // is "000000", otherwise "000000".
    val wrongPin = Crypto.decryptBroadcastCode(sealedCode, if (pin == "000000") "111111" else "000000")
    val sealOk = reopened != null && reopened.contentEquals(code) && wrongPin == null
    println("  PIN seal/unseal  : ${if (sealOk) "OK (6-digit PIN, wrong PIN rejected)" else "FAILED"}")

    if (opusAvailable()) {
        val enc = OpusEncoder(Protocol.SAMPLE_RATE, Protocol.CHANNELS, Protocol.OPUS_BITRATE)
        val dec = OpusDecoder(Protocol.SAMPLE_RATE, Protocol.CHANNELS)
        val pcm = Crypto.randomBytes(Protocol.CAPTURE_FRAME_BYTES)
        val opusPkt = enc.encode(pcm, pcm.size)
        val outPcm = opusPkt?.let { dec.decode(it, it.size) }
        enc.close(); dec.close()
        val opusOk = outPcm != null && outPcm.isNotEmpty()
        println("  Opus (libopus)   : ${if (opusOk) "OK (encode ${opusPkt!!.size}B -> decode ${outPcm!!.size}B PCM)" else "FAILED"}")
    } else {
        println("  Opus (libopus)   : not found on this machine (audio will use the PCM fallback)")
    }
    // Only the four crypto results feed this check, which throws IllegalStateException on failure;
    // an Opus failure is printed but does not stop the pass message.
    check(ok && wrong && proofOk && sealOk) { "core self-test failed" }
    println("core self-test passed.")
}
