package com.norvirio.desktop

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MainTest {
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf(*args)) } finally { System.setOut(saved) }
        return out.toString(Charsets.UTF_8)
    }

    @Test
    fun `test passes the core self-test with Opus`() {
        val out = run("test")
        assertTrue(out.contains("Opus (libopus)   : OK"), out)
        assertTrue(out.trimEnd().endsWith("core self-test passed."), out)
    }

    @Test
    fun `devices lists the default device as input and output`() {
        val out = run("devices")
        val outputs = out.indexOf("Audio outputs")
        assertTrue(out.indexOf("default [default]") in 0 until outputs, out)
        assertTrue(out.indexOf("default [default]", outputs) > outputs, out)
    }
}
