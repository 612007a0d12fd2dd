/*
 * Stands in for Tauri's plugin annotations (app.tauri.annotation), which no reachable registry
 * serves.
 */
package app.tauri.annotation

/** Declares the plugin's permissions; `alias` names a group of Android permission `strings`. */
annotation class TauriPlugin(val permissions: Array<Permission> = [])

annotation class Permission(val strings: Array<String>, val alias: String)

annotation class Command

annotation class PermissionCallback

annotation class InvokeArg
