/*
 * Holds the version, download link and release notes of an available update.
 */
package com.norvirio.desktop.net

data class UpdateInfo(val version: String, val url: String, val notes: String)
