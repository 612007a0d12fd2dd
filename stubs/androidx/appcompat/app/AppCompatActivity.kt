/*
 * Stands in for androidx.appcompat's AppCompatActivity, the Activity that hosts Tauri: the served
 * AAR does not resolve with Maven (README.md says why). The plugin only receives it in onDestroy.
 */
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
