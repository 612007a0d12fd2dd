/*
 * Stands in for the receiver device under Robolectric: a shadow of BluetoothDevice whose SPP socket
 * (secure, insecure or on a channel) is a new Robolectric socket at each call (Robolectric's own
 * shadow hands every device one shared socket), kept by device address so that the host can feed
 * it bytes and read what the plugin writes.
 */
package org.ralledor.gnssbluetooth.example

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class ReceiverShadow : ShadowBluetoothDevice() {
  @RealObject
  private lateinit var device: BluetoothDevice

  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID) = socket()

  @Implementation
  fun createInsecureRfcommSocketToServiceRecord(uuid: UUID) = socket()

  @Implementation
  fun createRfcommSocket(channel: Int) = socket()

  private fun socket(): BluetoothSocket {
    val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
    onSocket(socket)
    sockets[device.address] = socket
    return socket
  }

  companion object {
    /** The latest socket of each device address. */
    val sockets = ConcurrentHashMap<String, BluetoothSocket>()

    /** Set up each new socket before the plugin connects it. */
    var onSocket: (BluetoothSocket) -> Unit = {}

    fun shadowOfSocket(address: String) = shadowOf(sockets.getValue(address))
  }
}
