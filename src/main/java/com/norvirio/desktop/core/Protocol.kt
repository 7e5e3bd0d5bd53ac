/*
 * Holds the values both ends of the link must agree on: the mDNS service type and TXT key, the PCM
 * format, frame and packet size limits, timeouts, and the byte tags that mark TCP message and UDP
 * packet types. Changing any value here changes what goes over the wire.
 */
package com.norvirio.desktop.core

/** Wire protocol constants. */
object Protocol {
    const val SERVICE_TYPE = "_norvirio._tcp."
    const val ATTR_PROTOCOL = "pv"

    const val SAMPLE_RATE = 48000
    const val CHANNELS = 2
    /**
     * Bytes per PCM frame: 2 channels of 16-bit samples, so 960 frames fill CAPTURE_FRAME_BYTES.
     */
    const val FRAME_BYTES = 4
    const val CAPTURE_FRAME_BYTES = 3840   // 20 ms of 48 kHz stereo PCM16 (960 frames)
    const val MAX_FRAME_BYTES = 64 * 1024
    const val GCM_IV = 12

    const val CONNECT_TIMEOUT_MS = 8000

    // Message-type bytes
    const val MSG_CLOCK_REQ: Byte = 1
    const val MSG_CLOCK_RESP: Byte = 2
    const val MSG_AUDIO: Byte = 3
    const val MSG_AUTH_CHALLENGE: Byte = 4
    const val MSG_AUTH_RESP: Byte = 5
    const val MSG_IDENTITY: Byte = 6
    const val MSG_BYE: Byte = 7
    const val MSG_HELLO: Byte = 8
    const val MSG_INCOMPATIBLE: Byte = 9
    const val MSG_PCM_MODE: Byte = 10
    const val MSG_OPUS_SETUP: Byte = 11

    // UDP packet-type bytes.
    const val UDP_AUDIO: Byte = 0x01
    const val UDP_REGISTER: Byte = 0x02
    /**
     * Peers advertise their version under ATTR_PROTOCOL; Discovery assumes MIN_SUPPORTED_PROTOCOL
     * when it is absent.
     */
    const val PROTOCOL_VERSION = 3
    const val MIN_SUPPORTED_PROTOCOL = 1

    // Opus codec.
    const val OPUS_BITRATE = 96_000
    const val SESSION_TOKEN_LEN = 16
    const val UDP_MAX_PACKET = 4096
    const val UDP_REGISTER_RETRIES = 8

    const val CLOCK_ROUNDS = 7
}
