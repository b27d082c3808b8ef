/*
 * Wires each activity binding to a media channel and forwards activity and permission results. The
 * messenger comes from the engine attach, so a channel is built only when an activity attaches
 * while a messenger is set. Each attach makes a fresh Permissions for that activity and hands its
 * withPermissions to the channel. Detach removes the listeners and drops the per-activity state.
 */
package org.renlebex.truly_media_library

import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

/**
 * Registers a [MediaLibraryChannel] for each attached activity and forwards
 * activity results and permission results to it.
 */
class TrulyMediaLibraryPlugin : FlutterPlugin, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    private var messenger: BinaryMessenger? = null
    private var binding: ActivityPluginBinding? = null
    private var permissions: Permissions? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        messenger = engine.binaryMessenger
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        attach(binding)

    override fun onDetachedFromActivityForConfigChanges() = detach()

    override fun onDetachedFromActivity() = detach()

    private fun attach(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
        // Without a messenger the listeners stay registered, but no channel is created for this
        // activity.
        val messenger = messenger ?: return
        val activity = binding.activity
        val permissions = Permissions(activity).also { this.permissions = it }
        MediaLibraryChannel(activity, permissions::withPermissions).register(messenger)
    }

    private fun detach() {
        binding?.removeActivityResultListener(this)
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
        permissions = null
        // With current cleared, MediaMoves.onActivityResult returns false, so later move results
        // are left for other listeners.
        MediaMoves.current = null
    }

    /**
     * The Intent data is not passed on; only the request and result codes reach MediaMoves.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        MediaMoves.onActivityResult(requestCode, resultCode)

    /**
     * Before any activity attaches, or after detach, permissions is null and the result is
     * reported as unhandled.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean = this.permissions?.onResult(requestCode) ?: false
}
