/*
 * Browses the LAN over mDNS for TYPE and reports each resolved peer as a Session. An added service
 * only triggers a resolve request with a 3-second timeout; only the resolved event reaches
 * onFound, through sessionFrom. Removals pass the bare service name to onLost, and stop swallows
 * close errors.
 */
package com.norvirio.desktop.net

import com.norvirio.desktop.core.Protocol
import java.net.Inet4Address
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

/** Finds peers on the LAN via JmDNS, resolving their TXT code/lock/enc/pv. */
class Discovery {
    private var jmdns: JmDNS? = null

    fun start(onFound: (Session) -> Unit, onLost: (String) -> Unit = { }) {
        val j = JmDNS.create()
        jmdns = j
        j.addServiceListener(TYPE, object : ServiceListener {
            override fun serviceAdded(e: ServiceEvent) {
                e.dns.requestServiceInfo(e.type, e.name, 3_000)
            }
            override fun serviceRemoved(e: ServiceEvent) { onLost(e.name) }
            override fun serviceResolved(e: ServiceEvent) {
                sessionFrom(e.info)?.let(onFound)
            }
        })
    }

    fun stop() { try { jmdns?.close() } catch (e: Throwable) { } ; jmdns = null }

    private fun sessionFrom(info: ServiceInfo): Session? {
        // Prefers an IPv4 address, falls back to any host address, and drops the peer if it has
        // none.
        val host = info.inet4Addresses.firstOrNull()?.hostAddress
            ?: info.hostAddresses.firstOrNull() ?: return null
        // Missing TXT entries become defaults: empty code and enc, unlocked unless locked is
        // exactly "1", and the minimum protocol when pv is absent or not a number.
        return Session(
            name = info.name,
            host = host,
            port = info.port,
            displayCode = info.getPropertyString("code") ?: "",
            locked = info.getPropertyString("locked") == "1",
            enc = info.getPropertyString("enc") ?: "",
            protocol = info.getPropertyString(Protocol.ATTR_PROTOCOL)?.toIntOrNull() ?: Protocol.MIN_SUPPORTED_PROTOCOL,
        )
    }

    /**
     * Gives "_norvirio._tcp.local.".
     */
    companion object { const val TYPE = "${Protocol.SERVICE_TYPE}local." }
}
