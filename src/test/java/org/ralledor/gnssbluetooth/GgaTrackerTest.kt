/*
 * Feeds GgaTracker NMEA text in pieces under a test clock `now` and checks what getLatest returns.
 */
package org.ralledor.gnssbluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GgaTrackerTest {
    private var now = 0L
    private val tracker = GgaTracker { now }

    private fun feed(text: String) = text.toByteArray(Charsets.ISO_8859_1).let { tracker.feed(it, it.size) }

    @Test
    fun keepsTheNewestFixUntilANoFixOrUntilItIsStale() {
        // The RMC line is skipped and the second GGA is still cut off, so the first stays newest.
        feed("\$GNGGA,1,4807.0,N,01131.0,E,1,08*00\r\n\$GPRMC,x\r\n\$GPGGA,2,4807.1,N,")
        assertEquals("\$GNGGA,1,4807.0,N,01131.0,E,1,08*00\r\n", tracker.getLatest())
        feed("01131.1,E,4,12*00\r\n")
        assertEquals("\$GPGGA,2,4807.1,N,01131.1,E,4,12*00\r\n", tracker.getLatest())
        now = 15_001
        assertNull(tracker.getLatest())
        feed("\$GPGGA,3,4807.1,N,01131.1,E,1,12*00\n")
        // Fix quality 0 replaces fix 3, so nothing is returned.
        feed("\$GPGGA,4,,,,,0,00*00\n")
        assertNull(tracker.getLatest())
    }
}
