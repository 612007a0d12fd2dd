/*
 * Tauri invoke arguments naming one connection by the id that connect resolved with.
 */
package org.ralledor.gnssbluetooth

import app.tauri.annotation.InvokeArg

@InvokeArg
class DisconnectArgs {
    var id = 0
}
