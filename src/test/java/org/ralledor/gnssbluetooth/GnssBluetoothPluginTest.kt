/*
 * Drives GnssBluetoothPlugin under Robolectric with ReceiverShadow sockets, invoking each command
 * by reflection as Tauri would and checking the resolved JSON or the rejection code. send builds
 * an Invoke whose channels all feed the one `events` queue, then always delivers the permission
 * answer; call waits up to 10 s for the outcome. Tests write to a receiver through its socket's
 * inputStreamFeeder, read what the plugin wrote from its outputStreamSink, and use LoopbackCaster
 * as the NTRIP caster.
 */
package org.ralledor.gnssbluetooth

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.appcompat.app.AppCompatActivity
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralledor.gnssbluetooth.example.ReceiverShadow
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter

private const val ROVER = "AA:BB:CC:DD:EE:01"
private const val BASE = "AA:BB:CC:DD:EE:02"
/**
 * A GGA with fix quality 1, fed to the rover so that the plugin has a fix to send to the caster.
 */
private const val GGA = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReceiverShadow::class])
class GnssBluetoothPluginTest {
  private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
  private val plugin = GnssBluetoothPlugin(activity)
  private val events = LinkedBlockingQueue<JSONObject>()

  @Before
  fun pairTheReceivers() {
    // onSocket is a companion hook, so it is reset here to keep a closing or blocking hook set by
    // another test from applying.
    ReceiverShadow.onSocket = {}
    shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    // The base has no name and is dual-mode, and listDevices must report it by its address and as
    // "dual".
    shadowOf(adapter).setBondedDevices(setOf(device(ROVER, "Rover", BluetoothDevice.DEVICE_TYPE_CLASSIC), device(BASE, null, BluetoothDevice.DEVICE_TYPE_DUAL)))
  }

  private fun device(address: String, name: String?, type: Int) = adapter.getRemoteDevice(address).also {
    shadowOf(it).setName(name)
    shadowOf(it).setType(type)
  }

  /** Calls the command as Tauri does; `answer` is the user's answer to a permission request. */
  private fun send(name: String, args: String = "{}", answer: () -> Unit = {}): LinkedBlockingQueue<String> {
    val outcome = LinkedBlockingQueue<String>()
    // Resolutions are stored as JSON text and rejections as "code: message", which the tests match
    // by prefix.
    val invoke = Invoke(args, { Channel { events.add(it) } }, { outcome.add(it.toString()) }, { message, code -> outcome.add("$code: $message") })
    plugin.javaClass.getMethod(name, Invoke::class.java).invoke(plugin, invoke)
    answer()
    // Always called; the Plugin stub returns at once when no call is waiting for a permission
    // answer.
    plugin.onRequestPermissionsResult()
    return outcome
  }

  /**
   * If nothing settles within 10 s, the test fails with a NullPointerException.
   */
  private fun call(name: String, args: String = "{}", answer: () -> Unit = {}) = send(name, args, answer).poll(10, TimeUnit.SECONDS)!!

  private val connecting = GnssBluetoothPlugin::class.java.getDeclaredField("connecting").apply { isAccessible = true }.get(plugin) as AtomicBoolean

  /** Connects, then waits until the connect thread has released its single-flight guard, as it does after settling. */
  private fun connect(address: String) = call("connect", """{"address":"$address","channel":"c"}""").also { waitUntil { !connecting.get() } }

  private fun event() = events.poll(10, TimeUnit.SECONDS)!!

  private fun waitUntil(condition: () -> Boolean) {
    // Polls up to 1000 times, 10 ms apart, for about 10 s in all.
    repeat(1000) { if (condition()) return else Thread.sleep(10) }
    fail("Timed out")
  }

  private fun connectThreads() = Thread.getAllStackTraces().keys.filter { it.name == "gnss-bluetooth-connect" }

  @Test
  fun listDevicesListsANamelessDeviceUnderItsAddress() {
    assertEquals(
      """{"devices":[{"address":"$ROVER","name":"Rover","type":"classic"},{"address":"$BASE","name":"$BASE","type":"dual"}]}""",
      call("listDevices"),
    )
  }

  @Test
  fun connectStreamsTheReceiverBytesUntilItEndsTheStream() {
    // A lowercase address still finds the paired rover, and the first connection gets id 1.
    assertEquals("""{"id":1,"name":"Rover"}""", connect(ROVER.lowercase()))
    val receiver = ReceiverShadow.shadowOfSocket(ROVER).inputStreamFeeder
    receiver.apply { write(byteArrayOf(0x24, 0xB5.toByte(), 0, 0xFF.toByte())) }.flush()
    assertEquals("\$\u00b5\u0000\u00ff", event().getString("data"))
    receiver.close()
    // When the receiver's stream ends, the channel gets a lone closed event.
    assertEquals("""{"event":"closed"}""", event().toString())
  }

  @Test
  fun connectRejectsAnUnpairedOrUnreachableReceiver() {
    assertTrue(connect("11:22:33:44:55:66").startsWith("NOT_PAIRED:"))
    // Closing each new socket before the plugin connects it makes the connect fail.
    ReceiverShadow.onSocket = { it.close() }
    assertTrue(connect(ROVER).startsWith("CONNECT_FAILED:"))
  }

  @Test
  fun disconnectIsFollowedByNoClosedEvent() {
    val earlier = connectThreads()
    connect(ROVER)
    assertEquals("{}", call("disconnect", """{"id":1}"""))
    // Ending the stream after a disconnect must not produce a closed event; joining this test's
    // connect threads lets any late event arrive before the check.
    ReceiverShadow.shadowOfSocket(ROVER).inputStreamFeeder.close()
    (connectThreads() - earlier).forEach { it.join(10_000) }
    assertTrue(events.isEmpty())
  }

  @Test
  fun theGuardAsksForBluetoothConnectAndNeedsAnEnabledAdapter() {
    val app = shadowOf(activity.application)
    app.denyPermissions(BLUETOOTH_CONNECT)
    // With the permission denied and the answer a no-op, the call is rejected and
    // BLUETOOTH_CONNECT is requested.
    assertTrue(call("listDevices").startsWith("PERMISSION_DENIED:"))
    assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    // Granting inside the answer lets the waiting connect go on; no connection was made before, so
    // the id is 1.
    assertEquals("""{"id":1,"name":"Rover"}""", call("connect", """{"address":"$ROVER","channel":"c"}""") { app.grantPermissions(BLUETOOTH_CONNECT) })
    shadowOf(adapter).setEnabled(false)
    assertTrue(call("listDevices").startsWith("DISABLED:"))
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertTrue(call("listDevices").startsWith("UNAVAILABLE:"))
  }

  @Test
  fun onDestroyClosesTheConnectionsAndTheConnectInFlight() {
    connect(ROVER)
    val live = ReceiverShadow.sockets.getValue(ROVER)
    // From here on, each new socket's connect blocks, which keeps the base connect in flight.
    ReceiverShadow.onSocket = { shadowOf(it).blockConnect() }
    val inFlight = send("connect", """{"address":"$BASE","channel":"c"}""")
    assertTrue(call("connect", """{"address":"$ROVER","channel":"c"}""").startsWith("BUSY:"))
    waitUntil { ReceiverShadow.sockets[BASE]?.isConnected == true }
    // Destroying must reject the still-unsettled base connect and close the rover's live socket.
    plugin.onDestroy(activity)
    assertEquals("FAILED: The app is closing.", inFlight.poll(10, TimeUnit.SECONDS))
    assertFalse(live.isConnected)
  }

  @Test
  fun startCorrectionsFeedsTheReceiverFromTheCasterUntilStopCorrections() {
    connect(ROVER)
    val receiver = ReceiverShadow.shadowOfSocket(ROVER)
    // A GGA from the rover gives the plugin a fix to send to the caster; event() below takes its
    // data event, so only link states remain.
    receiver.inputStreamFeeder.apply { write(GGA.toByteArray()) }.flush()
    event()
    LoopbackCaster("ICY 200 OK\r\n").use { caster ->
      val args = """{"id":1,"host":"127.0.0.1","port":${caster.port},"mountpoint":"/RTCM3","username":"user","password":"pass","ggaIntervalSec":1}"""
      // Resolves before the caster accepts; the client's connection waits in the listen backlog,
      // and accept reads its request afterwards.
      assertEquals("{}", call("startCorrections", args))
      caster.accept().use { link ->
        assertTrue(caster.request.startsWith("GET /RTCM3 HTTP/1.1\n"))
        assertTrue(caster.request.contains("\nAuthorization: Basic dXNlcjpwYXNz\n"))
        val corrections = byteArrayOf(0xD3.toByte(), 0, 0x13, 0x3E, 0xD7.toByte())
        link.getOutputStream().write(corrections)
        // Polls until all five correction bytes reach the rover's output sink.
        waitUntil { receiver.outputStreamSink.available() == corrections.size }
        assertArrayEquals(corrections, receiver.outputStreamSink.readNBytes(corrections.size))
        // With ggaIntervalSec 1 the GGA goes to the caster; readLine drops its CRLF, hence
        // trimEnd.
        assertEquals(GGA.trimEnd(), readLine(link.getInputStream()))
        assertEquals(listOf("connecting", "connected"), listOf(event(), event()).map { it.getString("state") })
        assertEquals("{}", call("stopCorrections", """{"id":1}"""))
        // Returns once the client closes the link after stopCorrections, or throws after the 10 s
        // socket timeout.
        link.getInputStream().readBytes()
      }
    }
  }

  @Test
  fun startCorrectionsChecksItsInput() {
    connect(ROVER)
    for (args in listOf("""{"host":" ","port":2101}""", """{"host":"h","port":65536}""", """{"host":"h","port":2101,"mountpoint":"A B"}""")) {
      // A blank host, port 65536 and a mountpoint with a space are each rejected; replace adds
      // "id":1 after the first brace.
      assertTrue(call("startCorrections", args.replace("{", """{"id":1,""")).startsWith("FAILED:"))
    }
    // For the unknown id 9, startCorrections rejects while stopCorrections still resolves.
    assertTrue(call("startCorrections", """{"id":9,"host":"h","port":2101}""").startsWith("NOT_CONNECTED:"))
    assertEquals("{}", call("stopCorrections", """{"id":9}"""))
  }
}
