/*
 * Tauri invoke arguments for startCorrections: the connection's id and the NTRIP caster to feed it
 * from.
 */
package org.ralledor.gnssbluetooth

import app.tauri.annotation.InvokeArg

@InvokeArg
class StartCorrectionsArgs {
    var id = 0

    var host = ""

    var port = 0

    var mountpoint = ""

    var username: String? = null

    var password: String? = null

    var tls = false

    /** How often the receiver's latest fix GGA goes to the caster. */
    var ggaIntervalSec = 10
}
