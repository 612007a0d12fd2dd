/*
 * Checks that ChunkedInputStream joins chunk payloads and fails with IOException on a malformed
 * chunk size.
 */
package org.ralledor.gnssbluetooth

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class ChunkedInputStreamTest {
    private fun decode(raw: String) = ChunkedInputStream(raw.byteInputStream(Charsets.ISO_8859_1)).readBytes().toString(Charsets.ISO_8859_1)

    @Test
    fun joinsThePayloadsUpToTheZeroChunk() {
        // The ";name=x" extension is dropped, and the bytes after the zero chunk never appear.
        assertEquals("abc\r\nde", decode("5\r\nabc\r\n\r\n2;name=x\r\nde\r\n0\r\n\r\nafter"))
    }

    @Test(expected = IOException::class)
    fun rejectsAMalformedChunkSize() {
        decode("5\r\nabcde\r\nzz\r\n")
    }
}
