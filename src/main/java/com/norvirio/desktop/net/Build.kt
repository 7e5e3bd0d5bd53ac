package com.norvirio.desktop.net

/** Application version string. */
object Build {
    /**
     * Release label only. Discovery reads compatibility from the pv attribute, not from this.
     */
    const val VERSION = "1.1.0"
}
