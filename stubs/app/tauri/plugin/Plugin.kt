/*
 * Stands in for Tauri's Android plugin API (app.tauri.plugin), which no reachable registry serves:
 * only the members that GnssBluetoothPlugin calls, and the hooks by which the host that creates
 * the plugin (Tauri) delivers a command call and the user's answer to a permission request.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import app.tauri.PermissionState
import app.tauri.annotation.TauriPlugin
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import org.json.JSONArray
import org.json.JSONObject

class JSObject : JSONObject()

class JSArray : JSONArray()

/** A channel that JavaScript handed in as a command argument; each event goes to `onEvent`. */
class Channel(private val onEvent: (JSObject) -> Unit) {
  fun send(data: JSObject) = onEvent(data)
}

/**
 * One command call: its JSON arguments, in which a channel is named by an id that `channelFor`
 * turns into its Channel, and the outcome that goes back to JavaScript.
 */
class Invoke(
  private val args: String,
  private val channelFor: (String) -> Channel,
  private val onResolve: (JSObject) -> Unit,
  private val onReject: (message: String, code: String?) -> Unit,
) {
  fun resolve() = onResolve(JSObject())

  fun resolve(data: JSObject) = onResolve(data)

  fun reject(message: String, code: String?) = onReject(message, code)

  fun <T> parseArgs(type: Class<T>): T {
    val channels = SimpleModule().addDeserializer(Channel::class.java, object : JsonDeserializer<Channel>() {
      override fun deserialize(parser: JsonParser, context: DeserializationContext) = channelFor(parser.valueAsString)
    })
    return ObjectMapper().registerModule(channels)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
      .readValue(args, type)
  }
}

abstract class Plugin(private val activity: Activity) {
  /** The call and @PermissionCallback name that wait for the user's answer. */
  private var pending: Pair<Invoke, String>? = null

  /** GRANTED when the Activity holds every permission that @TauriPlugin declares under `alias`. */
  fun getPermissionState(alias: String): PermissionState =
    if (permissions(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      PermissionState.GRANTED
    } else {
      PermissionState.DENIED
    }

  fun requestPermissionForAlias(alias: String, invoke: Invoke, callbackName: String) {
    pending = invoke to callbackName
    activity.requestPermissions(permissions(alias), 0)
  }

  /** The host calls this once the user has answered: the waiting call goes to its @PermissionCallback. */
  fun onRequestPermissionsResult() {
    val (invoke, callbackName) = pending ?: return
    pending = null
    javaClass.getDeclaredMethod(callbackName, Invoke::class.java).apply { isAccessible = true }.invoke(this, invoke)
  }

  open fun onDestroy(activity: AppCompatActivity) {}

  private fun permissions(alias: String): Array<String> =
    javaClass.getAnnotation(TauriPlugin::class.java)!!.permissions.filter { it.alias == alias }
      .flatMap { it.strings.asList() }.toTypedArray()
}
