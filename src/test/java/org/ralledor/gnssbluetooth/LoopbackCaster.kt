package org.ralledor.gnssbluetooth

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Plays an NTRIP caster on a loopback port: answers the client's request with `answer`. */
class LoopbackCaster(private val answer: String) : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    val port = server.localPort
    var request = ""

    fun accept(): Socket = server.accept().apply {
        soTimeout = 10_000
        request = generateSequence { readLine(getInputStream())?.takeIf { it.isNotEmpty() } }.joinToString("\n")
        getOutputStream().write(answer.toByteArray(Charsets.ISO_8859_1))
    }

    override fun close() = server.close()
}
