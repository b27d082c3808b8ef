/*
 * Answers the Flutter side's "how" query with whether the activity came back from saved state. The
 * save listener writes a boolean mark into each saved bundle and reads it back into restored on
 * restore. The reply is "restored" when the restored bundle carries the mark, "fresh" when the
 * bundle is null or lacks it, and "unknown" before any restore callback. The listener follows each
 * activity binding and is removed on every detach.
 */
package org.renlebex.truly_camera_roll

import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import org.renlebex.truly_camera.SharedCameraSettings

/** Leaves a mark in the activity's saved state so the Flutter side can ask
 *  over [LAUNCH_CHANNEL] whether the activity was restored or started fresh.
 *  Also registers [SharedCameraSettings]. */
class TrulyCameraRollPlugin : FlutterPlugin, ActivityAware {

    private var channel: MethodChannel? = null
    private var binding: ActivityPluginBinding? = null

    /** Whether the activity was restored with the mark; null until a state
     *  restore has been reported. */
    private var restored: Boolean? = null

    private val saveListener = object : ActivityPluginBinding.OnSaveInstanceStateListener {
        override fun onSaveInstanceState(outState: Bundle) {
            outState.putBoolean(MARK, true)
        }

        override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
            // A null bundle means no saved state, so it counts as fresh rather than staying
            // unknown.
            restored = savedInstanceState?.getBoolean(MARK, false) ?: false
        }
    }

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        // Settings are registered once per engine with the application context, apart from any
        // activity.
        SharedCameraSettings.register(engine.applicationContext, engine.binaryMessenger)
        channel = MethodChannel(engine.binaryMessenger, LAUNCH_CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "how" -> result.success(
                        when (restored) {
                            true -> "restored"
                            false -> "fresh"
                            null -> "unknown"
                        }
                    )
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops replies to "how" once the engine goes away.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addOnSaveStateListener(saveListener)
    }

    override fun onDetachedFromActivityForConfigChanges() = detach()

    /**
     * The config-change detach removed the listener, so reattaching adds it again on the new
     * binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() = detach()

    private fun detach() {
        // restored is left as it is, so a later "how" still reports the last restore seen.
        binding?.removeOnSaveStateListener(saveListener)
        binding = null
    }

    private companion object {
        const val MARK = "truly_camera_roll.saved"

        const val LAUNCH_CHANNEL = "trulysuite/camera_launch"
    }
}
