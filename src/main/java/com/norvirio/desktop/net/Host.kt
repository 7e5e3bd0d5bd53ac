package com.norvirio.desktop.net

import com.norvirio.desktop.audio.AudioCapture
import com.norvirio.desktop.audio.Loopback
import com.norvirio.desktop.audio.LoopbackCapture
import com.norvirio.desktop.audio.OpusEncoder
import com.norvirio.desktop.audio.SystemCapture
import com.norvirio.desktop.audio.opusAvailable
import com.norvirio.desktop.audio.pcmLevel
import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.core.Protocol
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * Host side: capture system audio and stream it to every joined listener, either
 * over a TCP session (handshake + encrypted PCM frames) or over Opus/UDP, and
 * advertise the room over multicast DNS as `_norvirio._tcp.local.`.
 */
class Host(
    private val sessionName: String = "Desktop",
    private val captureMixer: String? = null,
    val pin: String = Crypto.generatePin(),
) {
    /**
     * Shared key for both frame encryption and the HMAC challenge. It leaves the host only as
     * encB64, sealed under the PIN, so a listener needs the PIN to recover it.
     */
    private val broadcastCode = Crypto.randomBytes(16)
    /**
     * nextInt(900_000) gives 0..899,999, so the code is always six digits, 100000..999999.
     */
    val displayCode: String = (100_000 + SecureRandom().nextInt(900_000)).toString()
    val encB64: String = Crypto.encryptBroadcastCode(broadcastCode, pin)
    @Volatile var port: Int = 0
        private set

    private val participants = CopyOnWriteArrayList<Link>()
    private val threads = CopyOnWriteArrayList<Thread>()
    private var server: ServerSocket? = null
    private var jmdns: JmDNS? = null
    private var capture: AudioCapture? = null
    @Volatile private var running = false

    // ---- Opus/UDP transport (optional; null/empty ⇒ the PCM/TCP fallback) ----
    private var encoder: OpusEncoder? = null
    private var udp: DatagramSocket? = null
    private var codecConfig: List<ByteArray> = emptyList()
    private val udpSeq = AtomicLong(0L)

    /** Listeners currently joined. */
    val listenerCount: Int get() = participants.size

    // 3 ⇒ Opus/UDP is offered, 2 ⇒ PCM/TCP only.
    private val protocolVersion: Int get() = if (encoder != null) Protocol.PROTOCOL_VERSION else 2

    /** Level of the most recently captured block (0 when nothing was read). */
    @Volatile var level: Float = 0f
        private set

    fun start() {
        val cap = when (captureMixer) {
            Loopback.SOURCE -> LoopbackCapture()
            else        -> SystemCapture(captureMixer)
        }
        capture = cap
        try {
            // Port 0 takes any free ephemeral port. The real one is read back and advertised.
            val srv = ServerSocket(0)
            server = srv
            port = srv.localPort
            // Set before any loop thread starts, since every loop exits as soon as it is false.
            running = true
            // setupOpus must run before advertise, because protocolVersion, and so the advertised
            // pv, depends on whether the encoder came up.
            setupOpus()
            advertise(port)
            cap.start()
            Thread({ captureLoop(cap) }, "norvirio-capture").also { it.start(); threads.add(it) }
            Thread({ acceptLoop(srv) }, "norvirio-accept").also { it.start(); threads.add(it) }
            val codec = if (encoder != null) "Opus/UDP" else "PCM/TCP"
            println("Broadcasting \"$sessionName\" (locked, $codec) on port $port; join code $displayCode")
            println("  PIN: $pin   — listeners need this to join")
        } catch (e: Exception) {
            // A partial start is torn down before rethrowing, so no threads, sockets or mDNS
            // registration stay behind.
            stop()
            throw e
        }
    }

    /** Stops broadcasting and disconnects every listener. */
    fun stop() {
        // Flag every link first, then pause 120 ms so the serve loops get a window to send goodbye
        // (7) before their sockets are closed below.
        for (link in participants) link.farewell = true
        runCatching { Thread.sleep(120) }
        running = false
        runCatching { jmdns?.unregisterAllServices() }
        runCatching { jmdns?.close() }
        runCatching { capture?.close() }
        runCatching { server?.close() }
        runCatching { udp?.close() }
        udp = null
        runCatching { encoder?.close() }
        encoder = null
        codecConfig = emptyList()
        for (link in participants) runCatching { link.socket.close() }
        participants.clear()
    }

    // Create the Opus encoder and UDP socket once up front. Whether this succeeded
    // drives both the mDNS `pv` and the handshake offer. Any problem (missing
    // libopus, failed UDP bind) ⇒ stay on PCM/TCP — never a crash.
    private fun setupOpus() {
        if (!opusAvailable()) {
            println("libopus not found (apt install libopus0) — hosting PCM/TCP")
            return
        }
        try {
            val e = OpusEncoder(Protocol.SAMPLE_RATE, Protocol.CHANNELS, Protocol.OPUS_BITRATE)
            encoder = e
            val sock = DatagramSocket().apply {
                // Marking the socket is best effort; platforms that reject it still send unmarked.
                runCatching { trafficClass = DSCP_EF } // EF
            }
            udp = sock
            codecConfig = buildCodecConfig(e.lookahead)
            // Receive listener UDP registrations (tag 2) so frames can reach them.
            Thread({ receiveRegistrations(sock) }, "norvirio-udp-reg").also {
                it.start(); threads.add(it)
            }
            println("Opus/UDP ready (udp ${sock.localPort})")
        } catch (ex: Exception) {
            println("Opus setup failed (${ex.message}) — hosting PCM/TCP")
            // Partially created resources are released so the host falls back to PCM/TCP cleanly.
            runCatching { encoder?.close() }; encoder = null
            runCatching { udp?.close() }; udp = null
            codecConfig = emptyList()
        }
    }

    /** Reads listener UDP registrations `tag(1=2)|token(16)`, recording each
     *  listener's address against its handshake token. */
    private fun receiveRegistrations(sock: DatagramSocket) {
        val buf = ByteArray(17)
        while (running && !sock.isClosed) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                sock.receive(pkt)
                // A packet longer than 17 bytes is cut to fit buf. A shorter one, or one without
                // tag 2, is ignored.
                if (pkt.length < 17 || buf[0] != Protocol.UDP_REGISTER) continue
                val token = buf.copyOfRange(1, 17)
                // Only links that received an Opus offer have a token, so PCM links can never
                // register. A later packet with the same token replaces the address and port.
                val link = participants.firstOrNull { l ->
                    val t = l.token
                    t != null && Crypto.constantTimeEquals(t, token)
                } ?: continue
                link.udpAddress = pkt.address
                link.udpPort = pkt.port
                println("listener UDP registered ${pkt.address}:${pkt.port}")
            } catch (e: Exception) {
                // Receive errors are ignored while the socket is open. Closing it in stop() is
                // what ends this loop.
                if (sock.isClosed) break
            }
        }
    }

    /** OpusHead(19) + lookahead/pre-skip ns(8) + seek pre-roll ns(8). */
    private fun buildCodecConfig(lookahead: Int): List<ByteArray> {
        fun nanos(v: Long): ByteArray =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()

        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("OpusHead".toByteArray(Charsets.US_ASCII))
            put(1)                                            // version
            put(Protocol.CHANNELS.toByte())
            // Pre-skip is sent as a 16-bit field, so only the low 16 bits of lookahead are
            // written.
            putShort(lookahead.toShort())                     // pre-skip
            putInt(Protocol.SAMPLE_RATE)
            putShort(0)                                       // output gain
            put(0)                                            // channel mapping family
        }.array()
        // Multiplying by a Long before dividing avoids Int overflow. For example, a lookahead of
        // 312 samples gives 312 * 1,000,000,000 / 48,000 = 6,500,000 ns.
        val preSkipNs = lookahead * 1_000_000_000L / Protocol.SAMPLE_RATE
        return listOf(head, nanos(preSkipNs), nanos(SEEK_PREROLL_NANOS))
    }

    /** norvirio://join?... deep link for the join QR code. */
    fun qrPayload(): String {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        val sb = StringBuilder("norvirio://join?code=${enc(displayCode)}")
        sb.append("&name=${enc("NorviRio-$sessionName")}")
        sb.append("&locked=1")
        sb.append("&enc=${enc(encB64)}")
        sb.append("&pv=$protocolVersion")
        // Include the LAN IP so the phone can dial this host directly.
        localIp()?.let { sb.append("&ip=${enc(it)}") }
        // Before start() the port is still 0 and is left out of the link.
        if (port > 0) sb.append("&port=$port")
        return sb.toString()
    }

    /** The IP a LAN phone should dial (the interface that routes to the internet). */
    private fun localIp(): String? {
        // Trick: a UDP "connect" to the probe address (NORVIRIO_ROUTE_PROBE, by default 8.8.8.8)
        // binds the socket to the interface that routes there without sending a packet — that
        // interface's address is what the phone on Wi-Fi can reach.
        runCatching {
            DatagramSocket().use { s ->
                s.connect(InetAddress.getByName(System.getenv("NORVIRIO_ROUTE_PROBE") ?: "8.8.8.8"), 53)
                (s.localAddress as? Inet4Address)?.let { a ->
                    if (!a.isAnyLocalAddress && !a.isLoopbackAddress) return a.hostAddress
                }
            }
        }
        // Fallback: first site-local IPv4 address on an up, non-loopback, non-virtual interface.
        return runCatching {
            // Interfaces whose names suggest virtual adapters are skipped, since a phone on Wi-Fi
            // cannot reach them.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { ni ->
                    ni.isUp && !ni.isLoopback && !ni.isVirtual &&
                        !ni.displayName.lowercase().let { n ->
                            listOf("virtual", "vmware", "hyper-v", "wsl", "vethernet",
                                   "docker", "loopback").any { n.contains(it) }
                        }
                }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }

    private fun advertise(port: Int) {
        val j = JmDNS.create()
        jmdns = j
        val props = hashMapOf(
            "code" to displayCode, "locked" to "1", "enc" to encB64,
            Protocol.ATTR_PROTOCOL to protocolVersion.toString(),
        )
        val svc = ServiceInfo.create(Discovery.TYPE, "NorviRio-$sessionName", port, 0, 0, props)
        j.registerService(svc)
    }

    private fun captureLoop(cap: AudioCapture) {
        // CAPTURE_FRAME_BYTES is the ~20 ms block that feedAudio expects per read.
        val buf = ByteArray(Protocol.CAPTURE_FRAME_BYTES)
        while (running) {
            val n = cap.read(buf)
            // A negative count ends capture. Zero means no data, and the level is shown as
            // silence.
            if (n > 0) {
                level = pcmLevel(buf, n)
                feedAudio(buf, n)
            } else if (n < 0) {
                break
            } else {
                level = 0f
            }
        }
        level = 0f
    }

    /** One ~20 ms PCM block in. Opus lane (when the encoder is up and any listener
     *  opted in): encode once → seal once → UDP to every Opus listener. PCM lane:
     *  seal once → enqueue to every other listener. */
    private fun feedAudio(pcm: ByteArray, len: Int) {
        // With nobody joined, nothing is encoded or sealed, so udpSeq does not advance.
        if (participants.isEmpty()) return
        // One timestamp taken before encoding is shared by both lanes, so Opus and PCM listeners
        // see the same capture time.
        val ts = System.nanoTime()
        encoder?.let { e ->
            if (participants.any { it.opusMode }) {
                e.encode(pcm, len)?.let { opus ->
                    val sealed = Crypto.encryptFrame(broadcastCode, opus, opus.size)
                    if (sealed != null) {
                        // Sequence numbers advance only for frames actually sealed, so listeners
                        // can detect gaps as loss.
                        val seq = udpSeq.incrementAndGet()
                        for (link in participants) {
                            if (link.opusMode) sendUdp(link, seq, ts, sealed)
                        }
                    }
                }
            }
        }
        if (participants.any { !it.opusMode }) {
            // Sealed once; the same Frame instance is queued to every PCM link.
            Crypto.encryptFrame(broadcastCode, pcm, len)?.let { sealed ->
                val frame = Frame(ts, sealed)
                for (link in participants) if (!link.opusMode) link.enqueue(frame)
            }
        }
    }

    /** sequence-mode audio datagram: tag(1=1) + seq(8) + hostTs(8) + sealed. */
    private fun sendUdp(link: Link, seq: Long, hostTs: Long, sealed: ByteArray) {
        val addr = link.udpAddress ?: return
        val sock = udp ?: return
        try {
            val bout = ByteArrayOutputStream(17 + sealed.size)
            val d = DataOutputStream(bout)
            // This header is 17 bytes: tag 1, then seq (8), then hostTs (8).
            d.writeByte(Protocol.UDP_AUDIO.toInt()); d.writeLong(seq); d.writeLong(hostTs); d.write(sealed)
            val bytes = bout.toByteArray()
            sock.send(DatagramPacket(bytes, bytes.size, addr, link.udpPort))
        } catch (_: Exception) {
            // drop — real-time; never block
        }
    }

    private fun acceptLoop(srv: ServerSocket) {
        while (running && !srv.isClosed) {
            try {
                val sock = srv.accept()
                val link = Link(sock)
                // The link is added before its handshake. It counts in listenerCount, and PCM
                // frames are queued for it from then on, bounded by the drop-oldest queue.
                participants.add(link)
                println("listener joined (${participants.size} total)")
                Thread({ serve(link) }, "norvirio-serve").also { it.start(); threads.add(it) }
            } catch (e: Exception) {
                // Closing the server in stop() makes accept throw. That ends the loop once running
                // is false, and other errors are retried.
                if (!running) break
            }
        }
    }

    private fun serve(link: Link) {
        try {
            // Buffered output; every message is flushed explicitly.
            val out = DataOutputStream(link.socket.getOutputStream().buffered(8192))
            val inp = DataInputStream(link.socket.getInputStream())

            // Version exchange (tag 8), then up to 7 timestamp round-trips for clock
            // sync, all before the auth challenge. A peer that doesn't lead with the
            // version tag is dropped.
            if (inp.readByte() != Protocol.MSG_HELLO) return
            // peerVersion gates later steps. A value of 2 or more expects a fingerprint, and 3 or
            // more gets an Opus/PCM answer. Lower versions skip both.
            val peerVersion = inp.readInt()
            out.writeByte(Protocol.MSG_HELLO.toInt()); out.writeInt(protocolVersion); out.flush()
            repeat(Protocol.CLOCK_ROUNDS) {
                // Each round consumes one tag byte. A byte other than 1 is dropped and still uses
                // up one of the 7 rounds.
                if (inp.readByte() == Protocol.MSG_CLOCK_REQ) {
                    val t1 = inp.readLong()
                    // The reply echoes t1 and adds two host timestamps, for receipt and for
                    // sending.
                    out.writeByte(Protocol.MSG_CLOCK_RESP.toInt())
                    out.writeLong(t1)
                    out.writeLong(System.nanoTime())
                    out.writeLong(System.nanoTime())
                    out.flush()
                }
            }

            // --- challenge (4) / response (5) over shared broadcast_code ---
            val nonce = Crypto.randomBytes(16)
            out.writeByte(Protocol.MSG_AUTH_CHALLENGE.toInt())
            out.write(nonce)
            out.flush()
            if (inp.readByte() != Protocol.MSG_AUTH_RESP) return
            val resp = ByteArray(32).also { inp.readFully(it) }
            // The listener can produce this 32-byte HMAC only if it decrypted broadcastCode with
            // the PIN. Constant-time comparison keeps timing independent of where the bytes
            // differ.
            if (!Crypto.constantTimeEquals(resp, Crypto.hmac(broadcastCode, nonce))) {
                System.err.println("auth failed — dropping listener")
                return
            }

            // --- client identifier (fingerprint, tag 6) ---
            if (peerVersion >= 2) {
                if (inp.readByte() != Protocol.MSG_IDENTITY) return
                val idLen = inp.readInt()
                // The length is bounded before allocating, so a hostile length cannot force a huge
                // array.
                if (idLen !in 1..256) return
                val idb = ByteArray(idLen).also { inp.readFully(it) }
                val fp = String(idb, Charsets.UTF_8)
                link.fingerprint = fp
                // Duplicate-identity: drop existing participants with same fingerprint.
                participants.filter { it !== link && it.fingerprint == fp }
                    .forEach { dup -> participants.remove(dup); runCatching { dup.socket.close() } }
            }

            // --- Opus/UDP offer (11): only to v3 peers, and only when the encoder
            // --- and UDP socket are up; otherwise tell the listener to use PCM (10).
            val enc = encoder
            val sock = udp
            if (peerVersion >= 3) {
                if (enc != null && sock != null) {
                    val token = Crypto.randomBytes(Protocol.SESSION_TOKEN_LEN)
                    link.token = token
                    out.writeByte(Protocol.MSG_OPUS_SETUP.toInt())
                    out.writeInt(sock.localPort)
                    out.write(token)
                    out.writeInt(Protocol.SAMPLE_RATE)
                    out.writeInt(Protocol.CHANNELS)
                    // The count is written as one byte; codecConfig holds 3 entries.
                    out.writeByte(codecConfig.size)
                    for (csd in codecConfig) {
                        out.writeInt(csd.size); out.write(csd)
                    }
                    out.flush()
                    // opusMode is set only after the offer is flushed. From the next block,
                    // feedAudio stops queueing PCM for this link.
                    link.opusMode = true
                    // Short read timeout, under stop()'s 120 ms pause, so the loop below can
                    // poll farewell while the TCP link is idle.
                    link.socket.soTimeout = 100
                } else {
                    out.writeByte(Protocol.MSG_PCM_MODE.toInt())
                    out.flush()
                }
            }

            // --- stream: PCM listeners get queued frames (3) over TCP; Opus
            // --- listeners get audio over UDP, and TCP only watches for close.
            while (running && !link.socket.isClosed) {
                if (link.farewell) {
                    // Send goodbye (7) before the socket is closed.
                    runCatching { out.writeByte(Protocol.MSG_BYE.toInt()); out.flush() }
                    break
                }
                if (link.opusMode) {
                    // Opus lane sends nothing over TCP; block on a read so the
                    // loop still notices farewell and the listener's EOF close.
                    try {
                        // Any byte the listener sends is discarded; only EOF (-1) ends the link.
                        if (inp.read() == -1) break
                    } catch (_: SocketTimeoutException) {
                        // read timeout — loop to re-check farewell
                    }
                    continue
                }
                // take() returns null after 200 ms, so running and farewell are rechecked at least
                // that often.
                val frame = link.take() ?: continue
                out.writeByte(Protocol.MSG_AUDIO.toInt())
                out.writeLong(frame.hostTs)
                out.writeInt(frame.payload.size)
                out.write(frame.payload)
                out.flush()
            }
        } catch (e: Exception) {
            System.err.println("listener link closed: ${e.message}")
        } finally {
            // This runs on every exit path, including failed auth, so a link never stays in
            // participants after its loop ends.
            participants.remove(link)
            runCatching { link.socket.close() }
        }
    }

    private class Link(val socket: Socket) {
        // Bounded queue; drop-oldest.
        private val queue = ArrayBlockingQueue<Frame>(96)
        @Volatile var fingerprint: String? = null
        @Volatile var farewell: Boolean = false
        // Opus/UDP state (false/null ⇒ PCM/TCP lane).
        @Volatile var opusMode = false
        @Volatile var token: ByteArray? = null
        @Volatile var udpAddress: InetAddress? = null
        @Volatile var udpPort: Int = 0

        fun enqueue(f: Frame) {
            // Only the capture thread enqueues. When full, the oldest frame is dropped, so a slow
            // listener lags by at most 96 blocks (about 1.9 s at 20 ms each) instead of blocking
            // capture.
            if (!queue.offer(f)) {
                queue.poll() // drop oldest
                queue.offer(f)
            }
        }

        fun take(): Frame? = queue.poll(200, TimeUnit.MILLISECONDS)
    }

    private data class Frame(val hostTs: Long, val payload: ByteArray)

    private companion object {
        /** IPTOS_DSCP_EF (expedited forwarding, 0xB8) on the audio datagram socket. */
        const val DSCP_EF = 184

        /** Opus seek pre-roll (80 ms) in nanoseconds, sent in the codec config. */
        const val SEEK_PREROLL_NANOS = 80_000_000L
    }
}
