/*
 * Keeps one camera settings snapshot per app and finds the newest one held by the other listed
 * packages, both driven from a Flutter method channel. "publish" writes a timestamp and JSON
 * string into private preferences. "newest" queries each other package's content provider and
 * returns the entry with the largest timestamp, tagged with its package.
 */
package org.renlebex.truly_camera

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Camera settings shared across the suite apps. Each app keeps its own
 * snapshot locally and exposes it through a content provider; the newest
 * snapshot among the other apps wins.
 */
object SharedCameraSettings {
    const val CHANNEL = "trustedmutuals/shared_camera_settings"
    private const val PREFS = "shared_camera_settings"

    /**
     * These packages are queried for snapshots. The calling app's own package is skipped, and list
     * order decides ties.
     */
    val packages = listOf(
        "org.renlebex.android",
        "com.trulysuite.camera",
        "org.renlebex.android.chat",
        "org.renlebex.android.camera",
        "org.renlebex.android.contacts",
        "org.renlebex.android.email",
        "org.renlebex.android.friends",
        "org.renlebex.android.phone",
        "org.renlebex.android.sms",
        "org.renlebex.android.map",
        "org.renlebex.android.alarm",
        "org.renlebex.android.commandclient",
        "org.renlebex.android.storage",
    )

    fun register(app: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "publish" -> {
                    val at = call.argument<Number>("at")?.toLong() ?: 0L
                    val json = call.argument<String>("json") ?: ""
                    // A zero or missing timestamp, or an empty JSON string, leaves the stored
                    // snapshot unchanged, yet the call still reports success.
                    if (at > 0 && json.isNotEmpty()) {
                        prefs(app).edit().putLong("at", at).putString("json", json).apply()
                    }
                    result.success(null)
                }
                "newest" -> Thread {
                    val found = newest(app)
                    Handler(Looper.getMainLooper()).post { result.success(found) }
                }.start()
                else -> result.notImplemented()
            }
        }
    }

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Newest snapshot among the other suite apps' providers, or null if
     *  none has one. */
    private fun newest(app: Context): Map<String, Any?>? {
        var best = 0L
        var winner: Map<String, Any?>? = null
        // Strict greater-than keeps the earliest package on a tie: if two providers report at =
        // 250 and another reports 100, the first of the two in packages wins.
        for (pkg in packages) {
            if (pkg == app.packageName) continue
            try {
                val cursor = app.contentResolver.query(
                    Uri.parse("content://$pkg.camerasettings"), null, null, null, null
                ) ?: continue
                cursor.use {
                    if (it.moveToFirst()) {
                        // Column 0 holds the timestamp and column 1 the JSON, and only the first
                        // row is read.
                        val at = it.getLong(0)
                        val json = it.getString(1) ?: ""
                        if (at > best && json.isNotEmpty()) {
                            best = at
                            winner = mapOf("at" to at, "json" to json, "from" to pkg)
                        }
                    }
                }
            } catch (e: Exception) {
                // A missing or inaccessible provider is logged and skipped.
                Log.d(TAG, "$pkg: ${e.javaClass.simpleName}")
            }
        }
        return winner
    }

    private const val TAG = "SharedCameraSettings"
}
