package com.norvirio.desktop.audio

/**
 * Plays a decoded stream through an adaptive playout buffer that is kept
 * near [playoutDelayMs] by inserting silence or dropping frames.
 */
class SyncedPlayer(
    private val offsetNanos: Long = 0L,
    private val playoutDelayMs: Int = 120,
    mixerName: String? = null,
) {
    private val out = SystemPlayback(mixerName)

    private var framesWritten = 0L
    /** framesWritten when the playout buffer was last (re-)armed. */
    private var armedAt = 0L
    private var started = false

    /** Pending correction (frames) queued once the buffer occupancy is measured. */
    private var pendingInsert = 0L
    private var pendingDrop = 0L

    /**
     * At the default 120 ms this is 48000 * 120 / 1000 = 5760 frames.
     */
    private val targetFrames = 48000L * playoutDelayMs / 1000
    private val slackFrames = 960L  // 20 ms
    private val maxAdjFrames = 144L // 3 ms per packet

    /** Fills the playout buffer when a decoded packet arrives. */
    fun feed(hostTs: Long, pcm: ByteArray) {
        // Apply the queued adjustment before writing this packet.
        if (started && pendingInsert > 0) {
            val n = minOf(pendingInsert, maxAdjFrames)
            // Frames are 4 bytes (16-bit stereo), so zero bytes play as silence.
            out.write(ByteArray((n * 4).toInt())) // silence
            framesWritten += n
            pendingInsert -= n
        }
        var startOffset = 0
        if (started && pendingDrop > 0) {
            val n = minOf(pendingDrop, minOf(maxAdjFrames, (pcm.size / 4).toLong()))
            pendingDrop -= n
            startOffset = (n * 4).toInt()
            // The whole packet is consumed by the drop.
            if (startOffset >= pcm.size) return
        }
        val toWrite = pcm.size - startOffset
        // Once playing, skip the packet rather than block on a full line.
        if (started && out.available() < toWrite) return

        if (startOffset == 0) out.write(pcm) else out.write(pcm.copyOfRange(startOffset, pcm.size))
        framesWritten += toWrite / 4

        if (!started && framesWritten - armedAt >= targetFrames) {
            out.start()
            started = true
        }

        if (started) {
            // Drift check: buffer occupancy vs target; queue a subtle correction.
            val occupancy = framesWritten - out.framePosition()
            bufferedMs = (occupancy * 1000 / 48000).toInt()
            when {
                // Only queue when none is pending, so corrections never stack. With the defaults,
                // 7000 frames exceeds 6720, giving a drop of 1240 frames applied 144 per packet.
                occupancy > targetFrames + slackFrames && pendingDrop == 0L ->
                    pendingDrop = occupancy - targetFrames
                // Zero occupancy is excluded. 4000 frames queues 1760 frames of silence.
                occupancy >= 1 && occupancy < targetFrames - slackFrames && pendingInsert == 0L ->
                    pendingInsert = targetFrames - occupancy
            }
        }
    }

    @Volatile var bufferedMs: Int = 0
        private set

    /**
     * Drops the buffered PCM and re-arms the playout buffer, so that frames
     * queued before a pause are not played late afterwards.
     */
    fun resync() {
        out.flush()                 // discards buffered frames
        // Makes occupancy read zero until new frames are written.
        framesWritten = out.framePosition()
        armedAt = framesWritten
        started = false             // re-arm: the open line idles silently
        pendingInsert = 0
        pendingDrop = 0
        bufferedMs = 0
    }

    fun close() = out.close()
}
