package com.norvirio.desktop.net

import com.norvirio.desktop.audio.OpusDecoder
import com.norvirio.desktop.audio.SyncedPlayer
import com.norvirio.desktop.audio.opusAvailable
import com.norvirio.desktop.audio.pcmLevel
import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.core.Protocol
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Desktop listener core. Connects to a phone host over TCP, negotiates the
 * protocol version, clock-syncs, authenticates with the shared code, then plays
 * audio over the path the host chooses:
 *  - PCM: encrypted PCM frames over the TCP connection.
 *  - Opus: encrypted Opus frames over UDP, carrying a sequence number, after
 *    registering with a per-sender 16-byte token; short gaps are concealed.
 *    The TCP connection stays open to receive the host's end-of-broadcast.
 * Both paths carry the sender's timestamp, so the shared [SyncedPlayer]
 * schedules every frame against the mapped local clock.
 *
 * Stale or undecryptable frames are skipped and never stop the stream.
 */
class Participant(
    private val host: String,
    private val port: Int,
    private val code: ByteArray,
    private val playoutDelayMs: Int = 120,
) {
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    @Volatile private var udp: DatagramSocket? = null
    /** Set when the host sends ENDED on the TCP control channel of the Opus path. */
    @Volatile private var hostEnded = false
    private var thread: Thread? = null

    /** UI level meter state of the last played frame (receive thread writes, UI reads). */
    @Volatile var level = 0f
        private set

    fun start() {
        running = true
        thread = Thread({ run() }, "norvirio-listener").apply { start() }
    }

    /**
     * Closing the sockets makes the receive thread's blocking reads throw. run() catches that and
     * exits.
     */
    fun stop() {
        running = false
        level = 0f
        runCatching { socket?.close() }
        runCatching { udp?.close() }
    }

    private fun run() {
        try {
            // The connect attempt gives up after CONNECT_TIMEOUT_MS.
            Socket().apply { connect(InetSocketAddress(host, this@Participant.port), Protocol.CONNECT_TIMEOUT_MS) }.also {
                socket = it
                // Output is buffered, so each message needs flush() before its reply is read.
                val out = DataOutputStream(it.getOutputStream().buffered())
                val inp = DataInputStream(it.getInputStream())

                // Version negotiation before clock sync: Opus-capable listeners
                // offer v3, others v2. The host answers with its own version.
                val myVersion = if (opusAvailable()) Protocol.PROTOCOL_VERSION else 2
                out.writeByte(Protocol.MSG_HELLO.toInt())
                out.writeInt(myVersion)
                out.flush()
                if (inp.readByte() != Protocol.MSG_HELLO) throw IOException("host did not greet back")
                val hostVersion = inp.readInt()

                // --- Clock sync: multi-sample, keep min-RTT (best) estimate. ---
                var bestRtt = Long.MAX_VALUE
                var offsetNanos = 0L
                repeat(Protocol.CLOCK_ROUNDS) {
                    val t1 = System.nanoTime()
                    out.writeByte(Protocol.MSG_CLOCK_REQ.toInt()); out.writeLong(t1); out.flush()
                    if (inp.readByte() == Protocol.MSG_CLOCK_RESP) {
                        inp.readLong()
                        val t2 = inp.readLong(); val t3 = inp.readLong()
                        val t4 = System.nanoTime()
                        val rtt = (t4 - t1) - (t3 - t2)
                        // RTT subtracts the host's hold time (t3 - t2). The offset is the mean of
                        // both one-way differences, in host-minus-local nanos. Example: t1=0,
                        // t2=1000, t3=1010, t4=30 gives rtt=20 and offset=(1000+980)/2=990.
                        if (rtt < bestRtt) { bestRtt = rtt; offsetNanos = ((t2 - t1) + (t3 - t4)) / 2 }
                    }
                }

                // --- Auth handshake ---
                if (inp.readByte() != Protocol.MSG_AUTH_CHALLENGE) throw IOException("no auth challenge")
                val nonce = ByteArray(16); inp.readFully(nonce)
                // Answers the nonce with an HMAC keyed by code, so the code itself never crosses
                // the wire.
                out.writeByte(Protocol.MSG_AUTH_RESP.toInt()); out.write(Crypto.hmac(code, nonce)); out.flush()
                // A fresh random id is generated on every connection.
                val myId = ("desktop-" + UUID.randomUUID().toString().take(12)).toByteArray(Charsets.UTF_8)
                out.writeByte(Protocol.MSG_IDENTITY.toInt()); out.writeInt(myId.size); out.write(myId); out.flush()

                // The player gets the offset chosen from the best-RTT sample. It is closed on
                // either path, including on exceptions.
                val player = SyncedPlayer(offsetNanos, playoutDelayMs)
                try {
                    // Only when both sides speak v3 does the host send a mode byte;
                    // otherwise the stream is PCM from the first byte on.
                    if (myVersion >= 3 && hostVersion >= 3) {
                        when (inp.readByte()) {
                            Protocol.MSG_OPUS_SETUP -> {
                                System.err.println(
                                    "connected, synced (rtt ${bestRtt / 1_000_000} ms), Opus/UDP")
                                opusUdpLoop(inp, player, offsetNanos)
                            }
                            Protocol.MSG_PCM_MODE -> {
                                System.err.println(
                                    "connected, synced (rtt ${bestRtt / 1_000_000} ms), PCM")
                                pcmLoop(inp, player, offsetNanos)
                            }
                            else -> throw IOException("unexpected audio mode from host")
                        }
                    } else {
                        System.err.println(
                            "connected, synced (rtt ${bestRtt / 1_000_000} ms), PCM")
                        pcmLoop(inp, player, offsetNanos)
                    }
                } finally { player.close() }
            }
        } catch (e: Exception) {
            System.err.println("listener ended: ${e.message}")
        } finally {
            runCatching { socket?.close() }
            runCatching { udp?.close() }
        }
    }

    /** TCP path: read encrypted PCM frames, drop stale ones, play at the shared scheduled point. */
    @Throws(IOException::class)
    private fun pcmLoop(
        inp: DataInputStream,
        player: SyncedPlayer,
        offsetNanos: Long,
    ) {
        var lastHostTs = Long.MIN_VALUE
        val gate = LivenessGate(offsetNanos)
        while (running) {
            val s = socket ?: break; if (s.isClosed) break
            val msg = inp.readByte()
            if (msg == Protocol.MSG_BYE) {
                System.err.println("host ended the broadcast")
                break
            }
            if (msg != Protocol.MSG_AUDIO) continue
            val hostTs = inp.readLong(); val len = inp.readInt()
            // An out-of-range length ends this loop, and run() then closes both sockets.
            if (len <= 0 || len > Protocol.MAX_FRAME_BYTES) break
            // The gate runs before the payload is read, so stale frames cost no decryption.
            // skipFully still consumes len bytes to keep the stream framed.
            if (!gate.accept(hostTs, System.nanoTime())) {
                // Too stale to play: consume the payload without decrypting it.
                skipFully(inp, len)
                continue
            }
            val payload = ByteArray(len); inp.readFully(payload)
            val pcm = Crypto.decryptFrame(code, payload) ?: continue
            // Only strictly newer stamps are fed. lastHostTs is not touched by skipped or
            // undecryptable frames.
            if (hostTs > lastHostTs) {
                lastHostTs = hostTs
                // The resync flag is consumed only for a frame that is actually fed, so the player
                // drains right before live audio.
                if (gate.consumeResync()) {
                    player.resync()
                    System.err.println("resynced to live after a stalled link")
                }
                level = pcmLevel(pcm, pcm.size)
                player.feed(hostTs, pcm)
            }
            // An out-of-order (older) frame is skipped — fail open, never stops.
        }
    }

    @Throws(IOException::class)
    private fun skipFully(inp: DataInputStream, n: Int) {
        var left = n
        // Callers pass n > 0, and the scratch buffer never exceeds 8192 bytes whatever n is.
        val scratch = ByteArray(minOf(left, 8192))
        while (left > 0) {
            val r = inp.read(scratch, 0, minOf(left, scratch.size))
            if (r < 0) throw IOException("stream ended mid-frame")
            left -= r
        }
    }

    /**
     * UDP/Opus path: parse the host's setup (UDP port, per-sender token,
     * sample rate/channels, csd blocks), bind an OS-assigned UDP socket,
     * register the 17-byte datagram (`[2][token]`) 3× and again every second
     * until the first frame arrives, then decode, conceal a sequence gap
     * (≤ [MAX_CONCEAL_FRAMES] frames) and play through the shared
     * [SyncedPlayer]. A separate thread watches the TCP connection for the
     * host's ENDED message.
     */
    private fun opusUdpLoop(
        inp: DataInputStream,
        player: SyncedPlayer,
        offsetNanos: Long,
    ) {
        // Opus setup: [udpPort][token×16][sr][ch][csdCount][csd(4B-len+bytes)...]
        val udpPort = inp.readInt()
        val token = ByteArray(Protocol.SESSION_TOKEN_LEN).also { inp.readFully(it) }
        val sr = inp.readInt()
        val ch = inp.readInt()
        val csdCount = inp.readByte().toInt()
        if (csdCount !in 0..8) throw IOException("bad Opus setup")
        repeat(csdCount) {
            val n = inp.readInt()
            if (n !in 1..4096) throw IOException("bad csd length")
            // CSD bytes are read only to keep the TCP stream aligned. The decoder is built from sr
            // and ch alone.
            inp.readFully(ByteArray(n))
        }
        // The 1 s timeout lets the loop recheck running and hostEnded and resend the registration
        // while no frame has arrived.
        val socket = DatagramSocket().apply { soTimeout = 1000 }
        udp = socket
        val decoder = OpusDecoder(sr, ch)
        val hostAddr = InetAddress.getByName(host)
        val register = ByteArray(17).also {
            it[0] = Protocol.UDP_REGISTER
            System.arraycopy(token, 0, it, 1, token.size)
        }
        fun sendRegister() {
            runCatching { socket.send(DatagramPacket(register, register.size, hostAddr, udpPort)) }
        }
        repeat(3) { sendRegister() }
        // TCP control: after setup the host only signals ENDED here, which
        // stops the UDP loop.
        val control = Thread({
            try {
                while (running && !hostEnded) {
                    // Bytes other than ENDED are read and ignored, which keeps this thread the
                    // only reader of inp on the Opus path.
                    if (inp.readByte() == Protocol.MSG_BYE) {
                        System.err.println("host ended the broadcast")
                        hostEnded = true; return@Thread
                    }
                }
            } catch (_: Exception) { /* closed on stop, or TCP control died */ }
        }, "norvirio-control").apply { start() }
        var lastSeq = Long.MIN_VALUE
        var lastRegisterNs = System.nanoTime()
        // A datagram larger than this buffer is truncated by DatagramPacket, so its sealed payload
        // will not decrypt.
        val buf = ByteArray(Protocol.UDP_MAX_PACKET)
        val gate = LivenessGate(offsetNanos)
        try {
            while (running && !hostEnded) {
                // Re-registering stops once any frame has set lastSeq, even one the gate then
                // drops.
                if (lastSeq == Long.MIN_VALUE && System.nanoTime() - lastRegisterNs > 1_000_000_000L) {
                    sendRegister(); lastRegisterNs = System.nanoTime()
                }
                val pkt = DatagramPacket(buf, buf.size)
                try { socket.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                // Header: [1 (Opus tag)][seq:8][hostTs:8], then the sealed payload.
                if (pkt.length < 17 || buf[0] != Protocol.UDP_AUDIO) continue
                val din = DataInputStream(ByteArrayInputStream(buf, 1, pkt.length - 1))
                val seq = din.readLong(); val hostTs = din.readLong()
                // Duplicate or out-of-order seq → drop, never decode.
                if (seq <= lastSeq) continue
                val sealed = ByteArray(pkt.length - 17)
                din.readFully(sealed)
                val opus = Crypto.decryptFrame(code, sealed) ?: continue
                // lastSeq advances once the frame decrypts, before the liveness check. A frame
                // the gate drops still counts as received, so no gap is concealed for it later.
                val prevSeq = lastSeq
                lastSeq = seq
                if (!gate.accept(hostTs, System.nanoTime())) continue
                val resynced = gate.consumeResync()
                if (resynced) {
                    player.resync()
                    System.err.println("resynced to live after a stalled link")
                }
                // Loss → bounded concealment (≤ MAX_CONCEAL_FRAMES per gap),
                // skipped right after a resync. Concealed frames are timed
                // backwards from this frame's timestamp.
                if (!resynced && prevSeq != Long.MIN_VALUE && seq > prevSeq + 1) {
                    // Example: prevSeq=10 and seq=18 means 7 frames are missing, capped at 5.
                    val missing = (seq - prevSeq - 1).coerceAtMost(MAX_CONCEAL_FRAMES.toLong()).toInt()
                    for (i in 1..missing) {
                        // A failed conceal stops filling the gap, but the real frame is still
                        // decoded.
                        val filled = runCatching { decoder.conceal() }.getOrNull() ?: break
                        // This runs with i=1..missing, so the stamps are hostTs-5×20 ms up to
                        // hostTs-20 ms. That keeps the fills ascending and ahead of this frame's
                        // own feed.
                        player.feed(hostTs - (missing - i + 1) * FRAME_NANOS, filled)
                    }
                }
                val pcm = runCatching { decoder.decode(opus, opus.size) }.getOrNull() ?: continue
                level = pcmLevel(pcm, pcm.size)
                player.feed(hostTs, pcm)
            }
        } finally {
            control.interrupt()
            decoder.close()
            runCatching { socket.close() }
        }
    }

    /**
     * Frame liveness check shared by both audio paths. A frame is kept iff its
     * age under the current bias is at most [MAX_FRAME_AGE_MS]; late frames
     * are dropped. After more than [STALE_RESYNC_FRAMES] consecutive stale
     * frames the bias is re-baselined so the newest frame's age is 0. The
     * first kept frame after any stale run flags a resync (drain the player
     * to live) — once, not per frame.
     */
    private class LivenessGate(private val offsetNanos: Long) {
        private var bias = 0L
        private var consecutiveStale = 0
        private var draining = false

        /** Returns false to DROP the frame (too stale), true to keep it. */
        fun accept(hostTs: Long, nowNanos: Long): Boolean {
            // hostTs - offsetNanos maps the host stamp onto the local clock, and bias shifts that
            // mapping. Example: now maps to 5000 ms and the frame to 3700 ms, so the age is 1300
            // ms and the frame is dropped.
            val ageMs = (nowNanos - (hostTs - offsetNanos + bias)) / 1_000_000L
            if (ageMs > MAX_FRAME_AGE_MS) {
                // This is set on every stale frame, but consumeResync reports it only once, so a
                // long stale run still yields a single player.resync().
                draining = true // whatever converges us again must flag a resync
                consecutiveStale++
                if (consecutiveStale > STALE_RESYNC_FRAMES) {
                    // The baseline is wrong or stale: re-bias so the newest
                    // host frame maps to age 0.
                    bias = nowNanos - (hostTs - offsetNanos)
                    consecutiveStale = 0
                    System.err.println("clock offset looked wrong — re-baselined frame age")
                }
                return false
            }
            consecutiveStale = 0
            return true
        }

        /** Consume a pending resync flag (once per recovery). */
        fun consumeResync(): Boolean {
            if (!draining) return false
            draining = false
            return true
        }
    }

    private companion object {
        /** Max frame age under the current bias, in ms, before a frame is dropped. */
        const val MAX_FRAME_AGE_MS = 1_200L
        /** Consecutive stale frames before the clock bias is re-baselined. */
        const val STALE_RESYNC_FRAMES = 400
        /** Spacing between consecutive Opus frames (20 ms). */
        const val FRAME_NANOS = 20_000_000L
        /** Most frames concealed for a single sequence gap. */
        const val MAX_CONCEAL_FRAMES = 5
    }
}
