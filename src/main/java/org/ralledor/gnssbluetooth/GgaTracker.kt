/*
 * Scans receiver bytes line by line and keeps the newest GGA sentence whose quality field reports
 * a fix, along with its receipt time; a no-fix GGA clears it. feed assembles lines from bytes,
 * consider checks each completed line, and getLatest returns the kept sentence only within the
 * freshness window. fixed and fixedAt are volatile so readers on other threads see their updates.
 */
package org.ralledor.gnssbluetooth

/**
 * Keeps the latest fix-bearing $GxGGA sentence seen in the receiver bytes, so fresh fix
 * coordinates are available while they are recent enough.
 */
internal class GgaTracker(private val clock: () -> Long = System::currentTimeMillis) {
    private val line = StringBuilder()

    @Volatile
    private var fixed: String? = null

    @Volatile
    private var fixedAt = 0L

    /** The latest fix-bearing GGA, or null if none has been seen recently. */
    fun getLatest(): String? {
        val sentence = fixed
        return if (sentence != null && clock() - fixedAt <= FIX_TTL_MS) sentence else null
    }

    /** Feeds received receiver bytes, completing any $GxGGA sentences they contain. */
    fun feed(bytes: ByteArray, count: Int) {
        for (i in 0 until count) {
            val c = (bytes[i].toInt() and 0xFF).toChar()
            if (c == '\n') {
                consider(line.toString().trim())
                line.setLength(0)
            } else if (line.length < MAX_LINE) {
                line.append(c)
            } else {
                // An overlong line is cut: its first 256 chars are discarded and collection
                // restarts mid-line.
                line.setLength(0)
            }
        }
    }

    private fun consider(sentence: String) {
        // For example, "$GPGGA,..." has "GGA" at indices 3 to 5, so any two-letter talker matches.
        if (sentence.length < 7 || sentence[0] != '$' || sentence.substring(3, 6) != "GGA") return
        // Fields: 0=talker+GGA, 1=time, 2=lat, 3=N/S, 4=lon, 5=E/W, 6=quality (0 = no fix)
        val quality = sentence.split(',').getOrNull(6) ?: return
        if (quality.isEmpty() || quality == "0") {
            fixed = null // no fix — drop the previously kept position
        } else {
            fixedAt = clock()
            fixed = "$sentence\r\n"
        }
    }

    companion object {
        private const val MAX_LINE = 256

        // A "fix" GGA older than this is dropped so a stale position isn't reported.
        private const val FIX_TTL_MS = 15_000L
    }
}
