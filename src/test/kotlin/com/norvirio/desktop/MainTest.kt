/*
 * Runs main through runMain with the "test" and "devices" arguments and checks the captured
 * stdout: Opus must report OK and the self-test must end in "passed", and the default device must
 * be listed as both an input and an output.
 */
package com.norvirio.desktop

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    @Test
    fun `test passes the core self-test with Opus`() {
        val out = runMain("test")
        assertTrue(out.contains("Opus (libopus)   : OK"), out)
        assertTrue(out.trimEnd().endsWith("core self-test passed."), out)
    }

    @Test
    fun `devices lists the default device as input and output`() {
        val out = runMain("devices")
        val outputs = out.indexOf("Audio outputs")
        // indexOf gives -1 when the text is absent, so the range 0 until outputs requires the
        // entry to appear before the Audio outputs heading, among the inputs.
        assertTrue(out.indexOf("default [default]") in 0 until outputs, out)
        assertTrue(out.indexOf("default [default]", outputs) > outputs, out)
    }
}
