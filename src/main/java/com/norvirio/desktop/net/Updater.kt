package com.norvirio.desktop.net

import java.net.URI

/**
 * Checks for a newer release by reading a small JSON manifest of the form
 * `{"version":"…","url":"…","notes":"…"}`.
 */
object Updater {
    private val MANIFEST = System.getenv("NORVIRIO_UPDATE_MANIFEST") ?: "https://updates.example/desktop-version.json"

    /** Returns the update if [MANIFEST] reports a version newer than [Build.VERSION], otherwise null. */
    fun checkForUpdate(): UpdateInfo? = runCatching {
        // Any network or read failure throws inside runCatching, so the check returns null.
        val body = URI(MANIFEST).toURL().openStream().use { it.readBytes().decodeToString() }
        val version = field(body, "version") ?: return null
        if (!isNewer(version, Build.VERSION)) return null
        UpdateInfo(version, field(body, "url").orEmpty(), field(body, "notes").orEmpty())
    }.getOrNull()

    /** Minimal JSON string-field extraction (no deps). */
    private fun field(json: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

    private fun isNewer(remote: String, current: String): Boolean {
        val r = remote.split("."); val c = current.split(".")
        for (i in 0 until maxOf(r.size, c.size)) {
            val rv = r.getOrNull(i)?.toIntOrNull() ?: 0
            val cv = c.getOrNull(i)?.toIntOrNull() ?: 0
            // The first differing component decides; missing or non-numeric parts count as 0, so
            // 1.2 equals 1.2.0 and 1.10.0 beats 1.9.0.
            if (rv != cv) return rv > cv
        }
        return false
    }
}
