/*
 * Connects a Tauri app's JavaScript side to paired Bluetooth serial (SPP) GNSS receivers on
 * Android and streams their output back over a per-connection channel. Commands first pass through
 * withBluetooth, which handles the runtime permission, a missing adapter and a disabled adapter. A
 * successful connect starts a dedicated thread that opens a socket, stores a Connection under a
 * new id in the shared map and then stays in pump, reading bytes until the stream ends.
 * startCorrections attaches an NTRIP client that writes correction data back into the same socket,
 * while disconnect and onDestroy close connections. The destroyed flag, the connecting guard and
 * pendingSockets coordinate the command threads, the connect threads and teardown.
 */
package org.ralledor.gnssbluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build

import androidx.appcompat.app.AppCompatActivity

import app.tauri.Logger
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Alias that links the BLUETOOTH_CONNECT declaration to getPermissionState and
 * requestPermissionForAlias; all of these calls must use this same string.
 */
private const val ALIAS_BLUETOOTH = "bluetooth"
/**
 * Each read forwards at most this many bytes as one data event, so a single NMEA sentence can be
 * split across two events.
 */
private const val READ_BUFFER_BYTES = 4096

/** Upper bound on a single SPP connect attempt. */
private const val CONNECT_TIMEOUT_MS = 10_000L

/** Serial Port Profile UUID served by GNSS-over-Bluetooth receivers. */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Mobile plugin for Bluetooth-SPP GNSS receivers.
 *
 * One pump thread + reader per connection; inbound bytes are forwarded to the JS Channel verbatim
 * (ISO-8859-1) so binary frames survive to the parser.
 */
@TauriPlugin(
  permissions = [
    Permission(strings = [Manifest.permission.BLUETOOTH_CONNECT], alias = ALIAS_BLUETOOTH),
  ],
)
class GnssBluetoothPlugin(private val activity: Activity) : Plugin(activity) {

  // Shared between the command threads, the pump threads and onDestroy.
  @Volatile
  private var destroyed = false
  // An id is removed by whichever of pump's finally block, disconnect or onDestroy runs first;
  // removing an id twice does nothing.
  private val connections = ConcurrentHashMap<Int, Connection>()
  // Every connection that is registered takes the next value, so the first is 1, the second is 2,
  // and the ids that JS sees are never 0.
  private val nextId = AtomicInteger(1)

  /**
   * Watchdog for the blocking connect(): once the timeout passes, the watchdog closes the in-flight
   * socket so connect() fails instead of staying blocked.
   */
  private val connectWatchdog = Executors.newSingleThreadScheduledExecutor()

  /** Single-flight guard: concurrent connect commands are rejected, not queued. */
  private val connecting = AtomicBoolean(false)

  /** Sockets mid-connect, so onDestroy can unblock a connect() still waiting on one. */
  private val pendingSockets = ConcurrentHashMap.newKeySet<BluetoothSocket>()
  // The adapter is looked up again on each access and is null when the device has no
  // BluetoothManager or no adapter.
  private val adapter: BluetoothAdapter?
    get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

  /** Bluetooth runtime permission exists from Android 12 (API 31); older installs grant at install. */
  private val needsRuntimePermission: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState(ALIAS_BLUETOOTH) != PermissionState.GRANTED

  /** Run `action` only once the BLUETOOTH_CONNECT permission is held and an enabled adapter exists. */
  private fun withBluetooth(invoke: Invoke, callbackName: String, action: (BluetoothAdapter) -> Unit) {
    // The permission request re-enters through the named @PermissionCallback, which checks the
    // grant again and then reruns the whole command.
    if (needsRuntimePermission) {
      requestPermissionForAlias(ALIAS_BLUETOOTH, invoke, callbackName)
      return
    }
    val adapter = adapter
    if (adapter == null) {
      invoke.reject("This device has no Bluetooth adapter.", "UNAVAILABLE")
      return
    }
    if (!adapter.isEnabled) {
      invoke.reject("Bluetooth is turned off.", "DISABLED")
      return
    }
    action(adapter)
  }

  // Rejects the call when permission is denied, so a permission callback always settles its
  // invoke.
  private fun permissionGranted(invoke: Invoke): Boolean {
    if (getPermissionState(ALIAS_BLUETOOTH) == PermissionState.GRANTED) {
      return true
    }
    invoke.reject("Bluetooth permission was denied.", "PERMISSION_DENIED")
    return false
  }

  @Command
  fun listDevices(invoke: Invoke) {
    withBluetooth(invoke, "listDevicesPermissionCallback") { adapter -> resolveDevices(invoke, adapter) }
  }

  @PermissionCallback
  private fun listDevicesPermissionCallback(invoke: Invoke) {
    if (permissionGranted(invoke)) {
      listDevices(invoke)
    }
  }

  // Lists bonded devices only and does no discovery; a device with no name is reported under its
  // address.
  private fun resolveDevices(invoke: Invoke, adapter: BluetoothAdapter) {
    @SuppressLint("MissingPermission") // BLUETOOTH_CONNECT is held via withBluetooth
    fun bondedDevices(): Set<BluetoothDevice> = adapter.bondedDevices ?: emptySet()

    val devices = JSArray()
    for (device in bondedDevices()) {
      devices.put(JSObject().apply {
        put("address", device.address)
        put("name", device.name ?: device.address)
        put("type", when (device.type) {
          BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
          BluetoothDevice.DEVICE_TYPE_LE -> "le"
          BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
          else -> "unknown"
        })
      })
    }
    invoke.resolve(JSObject().apply { put("devices", devices) })
  }

  @Command
  fun connect(invoke: Invoke) {
    withBluetooth(invoke, "connectPermissionCallback") { adapter ->
      val args = invoke.parseArgs(ConnectArgs::class.java)
      // The guard is cleared in openAndPump's finally block on every path, including a rejection
      // and an exception.
      if (!connecting.compareAndSet(false, true)) {
        // An earlier connect may still be blocked in the stack (the watchdog bounds it to the
        // timeout).
        invoke.reject("Another receiver is already connecting.", "BUSY")
        return@withBluetooth
      }
      // connect() can block for up to the timeout on each attempt, so the work runs off the
      // command thread and that thread later resolves or rejects the invoke.
      Thread({ openAndPump(invoke, adapter, args) }, "gnss-bluetooth-connect").start()
    }
  }

  @PermissionCallback
  private fun connectPermissionCallback(invoke: Invoke) {
    if (permissionGranted(invoke)) {
      connect(invoke)
    }
  }

  /** Opens the paired device's SPP socket and pumps inbound bytes to the channel. Runs off the main thread. */
  @SuppressLint("MissingPermission") // BLUETOOTH_CONNECT is held via the withBluetooth guard
  private fun openAndPump(invoke: Invoke, adapter: BluetoothAdapter, args: ConnectArgs) {
    // These are assigned only when the try block runs to its end; any earlier return skips pump,
    // but finally still releases the guard.
    val id: Int
    val connection: Connection
    try {
      fun pairedDevices(): Set<BluetoothDevice> = adapter.bondedDevices ?: emptySet()

      // Matching ignores case, so "aa:bb:cc:dd:ee:ff" finds a device reported as
      // "AA:BB:CC:DD:EE:FF".
      val device = pairedDevices().firstOrNull { it.address.equals(args.address, ignoreCase = true) }
      if (device == null) {
        invoke.reject("${args.address} is not paired. Pair it in Android's Bluetooth settings first.", "NOT_PAIRED")
        return
      }

      val socket = openSocket(device)
      // onDestroy can run while openSocket is blocked, so the flag is checked again before the
      // connection is registered.
      if (destroyed) {
        try {
          socket?.close()
        } catch (_: IOException) {
        }
        invoke.reject("The app is closing.", "FAILED")
        return
      }
      if (socket == null) {
        invoke.reject(
          "Could not connect to ${device.name ?: args.address}. Make sure the receiver is on, in range, " +
            "and not connected to another app.",
          "CONNECT_FAILED",
        )
        return
      }
      id = nextId.getAndIncrement()
      connection = Connection(socket, args.channel)
      connections[id] = connection
      // onDestroy may have swept the map between the check above and the put — keep this
      // connection from leaking its socket and pump.
      if (destroyed) {
        connections.remove(id)
        connection.close()
        invoke.reject("The app is closing.", "FAILED")
        return
      }
      invoke.resolve(JSObject().apply {
        put("id", id)
        put("name", device.name ?: args.address)
      })
    } finally {
      // The guard is released before pumping starts, so another receiver can connect while this
      // one is streaming.
      connecting.set(false)
    }

    // Pumping runs on this same connect thread until the stream ends.
    pump(id, connection)
  }

  /**
   * Tries each connect path in order: the standard SPP record, an insecure record, then channel 1
   * by reflection for devices that don't publish the SPP service record.
   */
  @SuppressLint("MissingPermission") // BLUETOOTH_CONNECT is held via the withBluetooth guard
  private fun openSocket(device: BluetoothDevice): BluetoothSocket? {
    // Each lambda only creates an unconnected socket; the third one uses reflection to reach
    // channel 1 directly.
    val attempts: List<() -> BluetoothSocket> = listOf(
      { device.createRfcommSocketToServiceRecord(SPP_UUID) },
      { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
      { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket },
    )
    for (attempt in attempts) {
      var socket: BluetoothSocket? = null
      try {
        // Checked before each attempt, so teardown also skips any attempts that remain.
        if (destroyed) {
          return null
        }
        socket = attempt()
        // The socket is registered before the blocking call, so onDestroy can close it and make
        // connect() throw.
        pendingSockets.add(socket)
        val inFlight = socket
        // Each attempt has its own watchdog, so the worst case is three timeouts, about 30
        // seconds, before null is returned.
        val watchdog = connectWatchdog.schedule({
          try {
            inFlight.close()
          } catch (_: IOException) {
          }
        }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        try {
          socket.connect()
        } finally {
          pendingSockets.remove(socket)
        }
        // cancel() returns false if the watchdog already fired and closed the socket mid-flight.
        if (!watchdog.cancel(false)) {
          throw IOException("Connect timed out after $CONNECT_TIMEOUT_MS ms.")
        }
        return socket
      } catch (exc: Exception) {
        // reflection failure counts as "attempt failed" and the next path is tried.
        Logger.warn("GnssBluetooth", "SPP connect attempt failed: ${exc.javaClass.simpleName}: ${exc.message}")
        // Closes the socket from the failed attempt; socket is still null when attempt() itself
        // threw.
        try {
          socket?.close()
        } catch (_: IOException) {
        }
      }
    }
    return null
  }

  // Ends on EOF, on an exception or once the closed flag is set; a close from disconnect or
  // onDestroy stops the loop either through the flag or through read failing.
  private fun pump(id: Int, connection: Connection) {
    val buffer = ByteArray(READ_BUFFER_BYTES)
    var error: String? = null
    try {
      val input = connection.socket.inputStream
      while (!connection.closed) {
        val read = input.read(buffer)
        if (read < 0) {
          break
        }
        if (read == 0) {
          continue
        }
        // Feeds the GGA source before the data is sent, so an active NTRIP client sees the newest
        // position.
        connection.gga.feed(buffer, read)
        connection.channel.send(JSObject().apply {
          put("event", "data")
          // ISO-8859-1 maps each byte from 0 to 255 to exactly one char, so byte 0xB5 becomes
          // U+00B5 and JS can rebuild the exact bytes of binary frames.
          put("data", String(buffer, 0, read, Charsets.ISO_8859_1))
        })
      }
    } catch (exc: Exception) {
      error = exc.message
    } finally {
      connections.remove(id)
      // closed is read before close(), so a closed event is sent only when the stream ended by
      // itself, and never after disconnect or onDestroy.
      val markedClosed = connection.closed
      connection.close()
      if (!markedClosed) {
        connection.channel.send(JSObject().apply {
          put("event", "closed")
          error?.let { put("error", it) }
        })
      }
    }
  }

  @Command
  fun startCorrections(invoke: Invoke) {
    val args = invoke.parseArgs(StartCorrectionsArgs::class.java)
    val connection = connections[args.id]
    if (connection == null) {
      invoke.reject("The receiver is not connected.", "NOT_CONNECTED")
      return
    }
    // The port must be between 1 and 65535, and a host made only of spaces trims to empty and is
    // rejected.
    val host = args.host.trim()
    if (host.isEmpty() || args.port !in 1..65535) {
      invoke.reject("Enter a caster host and a port between 1 and 65535.", "FAILED")
      return
    }
    // Trims the mountpoint and strips its leading slashes, so " /RTCM3 " becomes "RTCM3"; an empty
    // mountpoint is still accepted.
    val mountpoint = args.mountpoint.trim().trimStart('/')
    if (host.any { it.isWhitespace() || it.isISOControl() } ||
      mountpoint.any { it.isWhitespace() || it.isISOControl() }
    ) {
      invoke.reject("The caster host and mountpoint cannot contain spaces or control characters.", "FAILED")
      return
    }

    // `lateinit` captures the instance in the link callback, so link events from a replaced client
    // identify themselves and are dropped below.
    lateinit var client: NtripClient
    // Corrections are written into the receiver's socket, and positions come from the same gga
    // source that pump feeds.
    client = NtripClient(
      config = NtripConfig(
        host = host,
        port = args.port,
        mountpoint = mountpoint,
        username = args.username,
        password = args.password,
        tls = args.tls,
        ggaIntervalSec = args.ggaIntervalSec,
      ),
      output = { bytes, length -> connection.write(bytes, length) },
      ggaSource = connection.gga,
      onLink = { status ->
        // Only report the client that is still this connection's current one.
        if (connection.ntrip === client) {
          connection.channel.send(JSObject().apply {
            put("event", "ntrip")
            put("state", status.state)
            put("bytes", status.bytes)
            status.message?.let { put("message", it) }
            status.code?.let { put("code", it) }
          })
        }
      },
    )
    // false means the connection is already closed, so the client was not started.
    if (!connection.startCorrections(client)) {
      invoke.reject("The receiver is not connected.", "NOT_CONNECTED")
      return
    }
    // Resolves once the client has been handed to the connection; the link state then arrives
    // later as ntrip events.
    invoke.resolve()
  }

  @Command
  fun stopCorrections(invoke: Invoke) {
    val args = invoke.parseArgs(DisconnectArgs::class.java)
    // An unknown or already closed id still resolves, so calling this twice does no harm.
    connections[args.id]?.stopCorrections()
    invoke.resolve()
  }

  @Command
  fun disconnect(invoke: Invoke) {
    val args = invoke.parseArgs(DisconnectArgs::class.java)
    // Removing the entry before close() makes pump see the closed flag, so it sends no closed
    // event to the channel.
    connections.remove(args.id)?.close()
    invoke.resolve()
  }

  // The flag is set first so that connect threads that wake up later see it and release any socket
  // they still hold.
  override fun onDestroy(activity: AppCompatActivity) {
    super.onDestroy(activity)
    // Flag first and close any in-flight socket so a blocking connect() throws instead of holding
    // its thread.
    destroyed = true
    for (socket in pendingSockets) {
      try {
        socket.close()
      } catch (_: IOException) {
      }
    }
    // shutdownNow drops pending watchdogs; connect() calls that are still blocked are unblocked by
    // the socket closes above.
    connectWatchdog.shutdownNow()
    for (connection in connections.values) {
      connection.close()
    }
    // Clearing the map is harmless when pump threads also remove their own ids as they finish.
    connections.clear()
  }
}
