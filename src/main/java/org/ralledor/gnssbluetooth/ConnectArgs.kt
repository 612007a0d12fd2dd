/*
 * Tauri invoke arguments holding a target address and a plugin channel.
 */
package org.ralledor.gnssbluetooth

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Channel

@InvokeArg
class ConnectArgs {
    lateinit var address: String

    lateinit var channel: Channel
}
