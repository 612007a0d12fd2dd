/*
 * Stands in for Tauri's Android API (app.tauri), which no reachable registry serves: only the
 * members that GnssBluetoothPlugin calls.
 */
package app.tauri

import android.util.Log

object Logger {
  fun warn(tag: String, message: String) {
    Log.w(tag, message)
  }
}

enum class PermissionState { GRANTED, DENIED }
