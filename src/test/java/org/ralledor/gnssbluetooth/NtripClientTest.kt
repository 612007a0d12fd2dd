/*
 * Runs NtripClient against LoopbackCaster and checks the states reported to onLink, the bytes
 * passed to output and the code that ends each link. Every status lands in `links`, and
 * linkUntilEnd reads them until "disconnected", failing if none comes within 10 s.
 */
package org.ralledor.gnssbluetooth

import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class NtripClientTest {
    private val links = LinkedBlockingQueue<NtripStatus>()
    private val received = ByteArrayOutputStream()

    /**
     * Plain TCP and a GGA interval of 0, so no GGA timer is started.
     */
    private fun start(port: Int) = NtripClient(
        NtripConfig("127.0.0.1", port, "MOUNT", "user", "pass", false, 0),
        { bytes, count -> received.write(bytes, 0, count) },
        GgaTracker(),
        { links.add(it) },
    ).start()

    /** The link's states up to its end, and the last status. */
    private fun linkUntilEnd(): Pair<List<String>, NtripStatus> {
        val states = mutableListOf<String>()
        while (true) {
            val status = links.poll(10, TimeUnit.SECONDS)!!
            states.add(status.state)
            if (status.state == "disconnected") return states to status
        }
    }

    @Test
    fun aChunkedNtrip2BodyReachesTheReceiverDecoded() {
        LoopbackCaster("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n0\r\n\r\n").use { caster ->
            start(caster.port)
            caster.accept().use {
                val (states, end) = linkUntilEnd()
                assertEquals(listOf("connecting", "connected", "disconnected"), states)
                // After the zero chunk the body ends, which relay treats as a lost stream; bytes
                // counts the 5 decoded payload bytes.
                assertEquals("STREAM_LOST", end.code)
                assertEquals(5L, end.bytes)
                assertEquals("abcde", received.toString("ISO-8859-1"))
            }
        }
    }

    @Test
    fun aCasterThatRefusesEndsTheLinkWithWhy() {
        for ((answer, code) in listOf("HTTP/1.0 401 Unauthorized\r\n" to "UNAUTHORIZED", "SOURCETABLE 200 OK\r\n" to "NO_MOUNTPOINT")) {
            LoopbackCaster(answer).use { caster ->
                start(caster.port)
                // accept sends the answer, and closing right after leaves only that answer for the
                // client to read.
                caster.accept().close()
                assertEquals(code, linkUntilEnd().second.code)
            }
        }
        // The port of a server socket that is closed at once, so nothing should be listening
        // there.
        val closedPort = ServerSocket(0).use { it.localPort }
        start(closedPort)
        assertEquals("CONNECT_FAILED", linkUntilEnd().second.code)
    }
}
