/*
 * An NTRIP client on its own thread: it connects to the caster (over TLS when asked), requests the
 * mountpoint, and copies the correction bytes into the receiver through output, decoding a chunked
 * NTRIP 2 body with ChunkedInputStream. A timer sends the receiver's latest fix GGA to the caster.
 * Every change of the link goes to onLink; after stop nothing more is reported or written.
 */
package org.ralledor.gnssbluetooth

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.Timer
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.fixedRateTimer

internal class NtripConfig(
    val host: String,
    val port: Int,
    val mountpoint: String,
    val username: String?,
    val password: String?,
    val tls: Boolean,
    val ggaIntervalSec: Int,
)

/** One report of the link: its state, the correction bytes passed on so far and, on failure, why. */
internal class NtripStatus(val state: String, val bytes: Long, val message: String? = null, val code: String? = null)

/** Ends the link with a message for the user and a code in the plugin's style. */
private class NtripException(message: String, val code: String) : IOException(message)

/** One line of `input` without its line end, or null at the end of input. */
internal fun readLine(input: InputStream): String? {
    val line = ByteArrayOutputStream()
    while (true) {
        val c = input.read()
        if (c < 0 && line.size() == 0) return null
        if (c < 0 || c == '\n'.code) break
        line.write(c)
    }
    return line.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
}

internal class NtripClient(
    private val config: NtripConfig,
    private val output: (ByteArray, Int) -> Unit,
    private val ggaSource: GgaTracker,
    private val onLink: (NtripStatus) -> Unit,
) {
    private val thread = Thread(::run, "gnss-bluetooth-ntrip")

    @Volatile
    private var stopped = false

    @Volatile
    private var socket: Socket? = null
    private var bytes = 0L

    /** Returns at once; the link runs on the client's own thread. */
    fun start() = thread.start()

    /** Ends the link; once this returns, no more bytes reach output. */
    fun stop() {
        // Taken under the lock that guards output, so a write in progress finishes first.
        synchronized(this) { stopped = true }
        close(socket)
    }

    private fun report(state: String, message: String? = null, code: String? = null) {
        if (!stopped) onLink(NtripStatus(state, bytes, message, code))
    }

    private fun run() {
        var gga: Timer? = null
        try {
            report("connecting")
            val socket = connect()
            val input = BufferedInputStream(socket.getInputStream())
            socket.getOutputStream().write(request().toByteArray(Charsets.ISO_8859_1))
            val body = openBody(input)
            report("connected")
            if (config.ggaIntervalSec > 0) {
                gga = fixedRateTimer("gnss-bluetooth-gga", true, 0L, config.ggaIntervalSec * 1000L) {
                    val sentence = ggaSource.getLatest() ?: return@fixedRateTimer
                    try {
                        socket.getOutputStream().write(sentence.toByteArray(Charsets.ISO_8859_1))
                    } catch (_: IOException) {
                        // The read loop sees the broken link and reports it.
                    }
                }
            }
            relay(body)
        } catch (exc: NtripException) {
            report("disconnected", exc.message, exc.code)
        } catch (exc: IOException) {
            report("disconnected", "The caster connection was lost: ${exc.message}", "STREAM_LOST")
        } finally {
            gga?.cancel()
            close(socket)
        }
    }

    private fun connect(): Socket {
        val plain = Socket()
        socket = plain
        // stop may have run before the socket was published, and then had nothing to close.
        if (stopped) throw IOException("Stopped.")
        try {
            plain.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
            if (!config.tls) return plain
            val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(plain, config.host, config.port, true) as SSLSocket
            secure.sslParameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            socket = secure
            secure.startHandshake()
            return secure
        } catch (exc: IOException) {
            throw NtripException("Could not reach the caster ${config.host}:${config.port}: ${exc.message}", "CONNECT_FAILED")
        }
    }

    private fun request(): String {
        val auth = config.username?.takeIf { it.isNotEmpty() }?.let {
            val credentials = "$it:${config.password.orEmpty()}".toByteArray(Charsets.UTF_8)
            "Authorization: Basic ${Base64.getEncoder().encodeToString(credentials)}\r\n"
        }.orEmpty()
        return "GET /${config.mountpoint} HTTP/1.1\r\n" +
            "Host: ${config.host}:${config.port}\r\n" +
            "Ntrip-Version: Ntrip/2.0\r\n" +
            "User-Agent: NTRIP gnss-bluetooth/0.1\r\n" +
            auth +
            "Connection: close\r\n\r\n"
    }

    /** Reads the caster's answer up to the start of the correction bytes. */
    private fun openBody(input: InputStream): InputStream {
        val status = readLine(input) ?: throw NtripException("The caster closed the connection without answering.", "BAD_RESPONSE")
        // An NTRIP 1 caster sends the correction bytes right after its status line.
        if (status.startsWith("ICY 200")) return input
        if (status.startsWith("SOURCETABLE")) throw noMountpoint()
        val code = Regex("^HTTP/1\\.[01] (\\d{3})").find(status)?.groupValues?.get(1)
            ?: throw NtripException("The caster gave an answer that is not NTRIP: $status", "BAD_RESPONSE")
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim().lowercase() }
        when {
            code == "401" -> throw NtripException("The caster refused the username or password.", "UNAUTHORIZED")
            code == "404" || headers["content-type"] == "gnss/sourcetable" -> throw noMountpoint()
            code != "200" -> throw NtripException("The caster refused the request: $status", "REJECTED")
        }
        return if (headers["transfer-encoding"] == "chunked") ChunkedInputStream(input) else input
    }

    private fun noMountpoint() = NtripException("The caster has no mountpoint \"${config.mountpoint}\".", "NO_MOUNTPOINT")

    private fun relay(body: InputStream) {
        val buffer = ByteArray(BUFFER_BYTES)
        var reportedAt = System.currentTimeMillis()
        while (true) {
            val read = body.read(buffer)
            if (read < 0) throw IOException("the caster ended the stream")
            synchronized(this) {
                if (stopped) return
                output(buffer, read)
                bytes += read
            }
            if (System.currentTimeMillis() - reportedAt >= REPORT_INTERVAL_MS) {
                reportedAt = System.currentTimeMillis()
                report("connected")
            }
        }
    }

    private fun close(socket: Socket?) {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val BUFFER_BYTES = 4096

        // Byte counts go to onLink at most this often while corrections flow.
        private const val REPORT_INTERVAL_MS = 1_000L
    }
}
