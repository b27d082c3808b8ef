// Stand-in for Flutter's ActivityAware and ActivityPluginBinding, which are not served here:
// the members this project calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.PluginRegistry

/**
 * Declares the activity-attachment callbacks and a binding for save-state, result and permission
 * listeners, without the lifecycle and new-intent hooks of Flutter's binding.
 */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity

    fun addOnSaveStateListener(listener: OnSaveInstanceStateListener)

    fun removeOnSaveStateListener(listener: OnSaveInstanceStateListener)

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener)

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)

    interface OnSaveInstanceStateListener {
        fun onSaveInstanceState(outState: Bundle)

        fun onRestoreInstanceState(savedInstanceState: Bundle?)
    }
}
