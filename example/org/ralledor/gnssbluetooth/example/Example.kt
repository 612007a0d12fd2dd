/*
 * The start: no Tauri runs here, so this does Tauri's part for GnssBluetoothPlugin, and no more,
 * under Robolectric, Android's host here. System properties set up the stand-in device: receivers
 * ("ADDRESS;NAME;FILE[;close]" each, split by commas; NAME may be empty; a receiver sends FILE's
 * bytes once connected, and then ends its stream if close is given), bluetooth (on, off or none)
 * and grant (whether the user grants BLUETOOTH_CONNECT when asked). Standard input holds one
 * command a line, `name {json args}`, as the app's JavaScript sends them; a `channel` arg names a
 * channel whose events are printed. Each call is awaited and its outcome printed, and so are the
 * bytes that the plugin writes to a receiver. At the end of input the plugin is destroyed.
 */
package org.ralledor.gnssbluetooth.example

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.appcompat.app.AppCompatActivity
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.ralledor.gnssbluetooth.GnssBluetoothPlugin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReceiverShadow::class])
class Example {
  @Test
  fun run() {
    val bluetooth = System.getProperty("bluetooth", "on")
    val grant = System.getProperty("grant", "true").toBoolean()
    val receivers = System.getProperty("receivers", "").split(',').filter { it.isNotBlank() }
      .map { it.split(';') }.associateBy { it[0].uppercase() }
    if (bluetooth == "none") ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    activity.getSystemService(BluetoothManager::class.java)?.adapter?.let { adapter ->
      shadowOf(adapter).setEnabled(bluetooth == "on")
      shadowOf(adapter).setBondedDevices(receivers.map { (address, spec) ->
        adapter.getRemoteDevice(address).also {
          shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
          if (spec[1].isNotEmpty()) shadowOf(it).setName(spec[1])
        }
      }.toSet())
    }

    val plugin = GnssBluetoothPlugin(activity)
    var asked: Any? = null
    System.`in`.bufferedReader().forEachLine { line ->
      val name = line.substringBefore(' ').trim()
      if (name.isEmpty()) return@forEachLine
      val args = line.substringAfter(' ', "{}")
      val settled = CountDownLatch(1)
      var resolved = false
      val invoke = Invoke(
        args,
        { id -> Channel { println("channel $id: $it") } },
        { println("$name resolved: $it"); resolved = true; settled.countDown() },
        { message, code -> println("$name rejected: $code: $message"); settled.countDown() },
      )
      plugin.javaClass.getMethod(name, Invoke::class.java).invoke(plugin, invoke)
      val request = shadowOf(activity).lastRequestedPermission
      if (request != null && request !== asked) {
        asked = request
        val app = shadowOf(activity.application)
        if (grant) app.grantPermissions(*request.requestedPermissions) else app.denyPermissions(*request.requestedPermissions)
        plugin.onRequestPermissionsResult()
      }
      settled.await(40, TimeUnit.SECONDS)
      if (name == "connect" && resolved) {
        val address = JSONObject(args).getString("address").uppercase()
        val socket = ReceiverShadow.shadowOfSocket(address)
        Thread({ report(address, socket.outputStreamSink) }, "receiver").apply { isDaemon = true }.start()
        // Written from this thread, which lives on, so the receiver's stream stays open.
        val spec = receivers.getValue(address)
        socket.inputStreamFeeder.apply { write(File(spec[2]).readBytes()) }.flush()
        if (spec.getOrNull(3) == "close") socket.inputStreamFeeder.close()
      }
    }
    plugin.onDestroy(activity)
  }

  /** Prints what the plugin writes to the receiver at `address`, byte for byte as ISO-8859-1. */
  private fun report(address: String, written: InputStream) {
    val buffer = ByteArray(4096)
    var total = 0L
    while (true) {
      val read = try {
        written.read(buffer)
      } catch (_: IOException) {
        // The writing NTRIP thread has ended; a later one may write again.
        Thread.sleep(100)
        0
      }
      if (read <= 0) continue
      total += read
      println("receiver $address got $read bytes ($total in all): ${JSONObject.quote(String(buffer, 0, read, Charsets.ISO_8859_1))}")
    }
  }
}
