package com.norvirio.desktop

import com.norvirio.desktop.audio.PCM_FORMAT
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

/** Runs the program's main with [args] and returns what it printed to System.out. */
fun runMain(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try { main(arrayOf(*args)) } finally { System.setOut(saved) }
    return out.toString(Charsets.UTF_8)
}

/** Polls [cond] every 50 ms until it holds or [millis] pass. */
fun waitUntil(millis: Long, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        if (cond()) return true
        Thread.sleep(50)
    }
    return cond()
}

/** [millis] of a 440 Hz tone as 48 kHz stereo s16le. */
fun tone(millis: Int): ByteArray {
    val frames = 48 * millis
    val buf = ByteArray(frames * 4)
    for (i in 0 until frames) {
        val s = (sin(2 * Math.PI * 440 * i / 48_000) * 12_000).toInt()
        for (c in 0..1) { buf[i * 4 + c * 2] = s.toByte(); buf[i * 4 + c * 2 + 1] = (s shr 8).toByte() }
    }
    return buf
}

/** Plays [tone] into the default output (the null sink) for [millis], on its own thread. */
fun playTone(millis: Int): Thread = Thread {
    val line = AudioSystem.getSourceDataLine(PCM_FORMAT).apply { open(PCM_FORMAT); start() }
    val buf = tone(millis)
    line.write(buf, 0, buf.size)
    line.drain(); line.close()
}.apply { isDaemon = true; start() }

/** Keeps a copy of everything printed to System.err from [install] on. */
object ErrLog {
    private val copy = ByteArrayOutputStream()
    private var installed = false

    @Synchronized fun install() {
        if (installed) return
        val err = System.err
        System.setErr(PrintStream(object : OutputStream() {
            override fun write(b: Int) { synchronized(copy) { copy.write(b) }; err.write(b) }
        }, true))
        installed = true
    }

    fun text(): String = synchronized(copy) { copy.toString(Charsets.UTF_8) }
}

/** Serves [body] as the update manifest on the port that the tests' NORVIRIO_UPDATE_MANIFEST names. */
object ManifestServer {
    @Volatile var body = """{"version":"1.2.0","url":"http://127.0.0.1/get","notes":"n"}"""
    private var server: HttpServer? = null

    @Synchronized fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", System.getenv("TEST_MANIFEST_PORT").toInt()), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    @Synchronized fun stop() { server?.stop(0); server = null }
}
