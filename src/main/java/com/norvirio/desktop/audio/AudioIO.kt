package com.norvirio.desktop.audio

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt

/** The fixed stream format: 48 kHz, PCM16 s16le, stereo. */
val PCM_FORMAT: AudioFormat = AudioFormat(48_000f, 16, 2, true, false)

/**
 * Same rate and sample layout as PCM_FORMAT but with a chosen channel count, so probing can try
 * stereo and then mono.
 */
internal fun fmt(channels: Int) = AudioFormat(48_000f, 16, channels, true, false)

/** Name fragments that mark a capture device as a system-audio / mix source. */
private val LOOPBACK_HINTS = listOf("stereo mix", "what u hear", "wave out", "loopback", "monitor")

/** Every input device Java Sound exposes, by raw name. */
fun listInputs(): List<String> =
    AudioSystem.getMixerInfo().filter { info ->
        runCatching { AudioSystem.getMixer(info).targetLineInfo.isNotEmpty() }.getOrDefault(false)
    }.map { it.name }

/** The sources to offer: first the OS-level "System audio" loopback entry when
 *  it's available, then a labelled entry for each input that can actually open
 *  a 48 kHz line. Inputs whose name matches a loopback hint are labelled as
 *  system audio. */
fun probeInputs(): List<AudioSource> = buildList {
    if (Loopback.available) add(AudioSource("System audio (no Stereo Mix needed)", Loopback.SOURCE))
    for (info in AudioSystem.getMixerInfo()) {
        val mixer = runCatching { AudioSystem.getMixer(info) }.getOrNull() ?: continue
        if (runCatching { mixer.targetLineInfo.isEmpty() }.getOrDefault(true)) continue
        // A device is offered if either stereo or mono opens, and any stops at the first format
        // that works.
        val openable = listOf(fmt(2), fmt(1)).any { f ->
            runCatching {
                val line = mixer.getLine(DataLine.Info(TargetDataLine::class.java, f)) as TargetDataLine
                // The trial line is closed straight away. 15_360 bytes is 80 ms of 48 kHz stereo
                // s16 (48000 × 4 × 0.08).
                line.open(f, 15_360); line.close(); true
            }.getOrDefault(false)
        }
        if (!openable) continue
        val name = info.name
        val isLoop = LOOPBACK_HINTS.any { name.lowercase().contains(it) }
        // mixerName keeps the raw device name so mixerByName can find it again, and only the label
        // gets the suffix.
        add(AudioSource(if (isLoop) "$name  (system audio)" else name, name))
    }
}

/** Playback mixers, by name. */
fun listOutputs(): List<String> =
    AudioSystem.getMixerInfo().filter { info ->
        runCatching { AudioSystem.getMixer(info).sourceLineInfo.isNotEmpty() }.getOrDefault(false)
    }.map { it.name }

/** Find a Mixer by its exact name, or null. */
internal fun mixerByName(name: String?): Mixer? {
    if (name == null) return null
    val info = AudioSystem.getMixerInfo().firstOrNull { it.name == name } ?: return null
    return AudioSystem.getMixer(info)
}

/** Level of a little-endian s16 buffer as 0.0..1.0. */
fun pcmLevel(buf: ByteArray, len: Int): Float {
    // A trailing odd byte is dropped so every sample has both halves, e.g. len 7 reads 3 samples.
    val n = len - (len % 2)
    if (n <= 0) return 0f
    var sum = 0.0
    var count = 0
    var i = 0
    while (i + 1 < n) {
        // The low byte is taken unsigned and the high byte signed, giving -32768..32767.
        val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)
        sum += s.toDouble() * s
        count++
        i += 2
    }
    if (count == 0) return 0f
    val rms = sqrt(sum / count)
    // Scaled by 3.6 so quiet audio still registers. RMS 4096 gives 0.45, and anything above about
    // 0.28 of full scale clips to 1.0.
    return (rms / 32768.0 * 3.6).coerceIn(0.0, 1.0).toFloat()
}
