/*
 * Holds one open Bluetooth socket with its channel, a GGA tracker and at most one NTRIP client.
 * Writes to the socket are serialized on the object itself. Starting, stopping and closing
 * corrections share a separate lifecycle lock, so close can't race a start and leave a client
 * running.
 */
package org.ralledor.gnssbluetooth

import android.bluetooth.BluetoothSocket
import app.tauri.plugin.Channel
import java.io.IOException

internal class Connection(val socket: BluetoothSocket, val channel: Channel) {
    val gga = GgaTracker()

    @Volatile
    var ntrip: NtripClient? = null

    @Volatile
    var closed = false
    private val lifecycle = Any()

    /** Writes client → receiver bytes. Synchronized so the NTRIP thread can't interleave mid-frame. */
    fun write(bytes: ByteArray, count: Int) {
        val out = socket.outputStream
        synchronized(this) {
            out.write(bytes, 0, count)
            out.flush()
        }
    }

    /** Installs `client` as the only live NTRIP worker. Fails when the connection is already closed. */
    fun startCorrections(client: NtripClient): Boolean = synchronized(lifecycle) {
        // closed is checked under the same lock that close sets it in, so no client starts after
        // close.
        if (closed) return@synchronized false
        ntrip?.stop()
        ntrip = client
        client.start()
        true
    }

    fun stopCorrections() = synchronized(lifecycle) {
        ntrip?.stop()
        ntrip = null
    }

    fun close() {
        synchronized(lifecycle) {
            closed = true
            ntrip?.stop()
            ntrip = null
        }
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }
}
