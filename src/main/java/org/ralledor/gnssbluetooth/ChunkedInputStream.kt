/*
 * Decodes the chunked framing by counting the bytes left in the current chunk. read copies at most
 * that many bytes from the raw stream. When the count reaches zero, it skips the previous chunk's
 * CRLF and parses the next hex size line to enter the next chunk. Once the zero-size chunk or end
 * of input is reached, done latches and every later read returns -1.
 */
package org.ralledor.gnssbluetooth

import java.io.IOException
import java.io.InputStream

/**
 * Presents an HTTP/1.1 chunked-transfer body as its decoded bytes. The raw bytes are framed
 * `<hex len>\r\n<len bytes>\r\n`, ending at a zero-length chunk; the decoded output is the
 * chunk payloads back to back.
 */
internal class ChunkedInputStream(private val input: InputStream) : InputStream() {
    /** Bytes left in the current chunk. */
    private var remaining = 0
    private var done = false
    /**
     * False until the first chunk is entered, so no CRLF is skipped before the first size line.
     */
    private var started = false

    /** Reads and validates the next chunk-size line; `false` at the terminating zero chunk / EOF. */
    private fun nextChunk(): Boolean {
        if (done) return false
        val line = readLine(input) ?: run {
            done = true
            return false
        }
        // A chunk size may be followed by chunk extensions after a ';'.
        val size = line.substringBefore(';').trim().toIntOrNull(16)?.takeIf { it >= 0}
            ?: throw IOException("Malformed chunk size from caster: $line")
        // For example, the line "1a;name=x" gives size 26, while "0" marks the last chunk.
        if (size == 0) {
            done = true
            return false
        }
        remaining = size
        return true
    }

    /** Enters the next chunk, first consuming the CRLF that terminates the previous chunk's data. */
    private fun nextChunkAfterBoundary(): Boolean {
        if (started) readLine(input)
        started = true
        return nextChunk()
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining == 0 && !nextChunkAfterBoundary()) return -1
        // At most what's left of this chunk, so chunk boundaries fall out as the CRLF skipped on entry.
        val n = input.read(b, off, minOf(len, remaining))
        if (n < 0) return -1
        remaining -= n
        return n
    }
}
