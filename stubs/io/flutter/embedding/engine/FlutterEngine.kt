// Stand-in for the Flutter engine's side of the plug-ins, which is not served here. It holds the
// handlers that the channels register, hands them method calls as the Dart side sends them and
// gives back their replies; it attaches the plug-ins to an activity and forwards the activity's
// saved state, activity results and permission results to them, as the embedding does.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Shadows.shadowOf

class FlutterEngine(context: Context) : BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val plugins = mutableListOf<FlutterPlugin>()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context, this)

    /** The binding of the activity the plug-ins are attached to, if any. */
    var activityBinding: ActivityBinding? = null
        private set

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(pluginBinding)
    }

    /** Attaches the plug-ins to [activity] and reports its restore from [savedState] (null: a fresh start). */
    fun attach(activity: Activity, savedState: Bundle?) {
        val reattach = activityBinding != null
        val binding = ActivityBinding(activity).also { activityBinding = it }
        for (plugin in plugins.filterIsInstance<ActivityAware>()) {
            if (reattach) plugin.onReattachedToActivityForConfigChanges(binding) else plugin.onAttachedToActivity(binding)
        }
        binding.saveListeners.toList().forEach { it.onRestoreInstanceState(savedState) }
    }

    /** A configuration change: the activity's state is saved and the plug-ins detach; [attach] follows. */
    fun detachForConfigChanges(): Bundle {
        val state = Bundle()
        activityBinding?.saveListeners?.toList()?.forEach { it.onSaveInstanceState(state) }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivityForConfigChanges() }
        return state
    }

    /** What a channel replied: a value, an error or not implemented; [done] once it has landed. */
    class Reply {
        var done = false
        var value: Any? = null
        var error: String? = null
        var message: String? = null
        var notImplemented = false

        override fun toString() = when {
            notImplemented -> "not implemented"
            error != null -> "error $error: $message"
            else -> "$value"
        }
    }

    /** Hands a method call to the handler of [channel]; its reply lands once posted. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.apply { notImplemented = true; done = true }
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.run { value = result; done = true }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.run { error = errorCode; message = errorMessage; done = true }

            override fun notImplemented() = reply.run { notImplemented = true; done = true }
        })
        return reply
    }

    /**
     * The calling thread is the main thread and its looper is paused: runs what is posted to it
     * until [reply] has landed, [stop] says so or [timeoutMs] has passed. Returns whether it landed.
     */
    fun await(reply: Reply, timeoutMs: Long = 20_000, stop: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!reply.done && !stop() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.done) Thread.sleep(2)
        }
        return reply.done
    }

    /** Sends a call and waits for its reply. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { check(await(it)) { "$channel $method: no reply" } }

    class ActivityBinding(override val activity: Activity) : ActivityPluginBinding {
        internal val saveListeners = mutableListOf<ActivityPluginBinding.OnSaveInstanceStateListener>()
        private val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
        private val permissionListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

        override fun addOnSaveStateListener(listener: ActivityPluginBinding.OnSaveInstanceStateListener) {
            saveListeners += listener
        }

        override fun removeOnSaveStateListener(listener: ActivityPluginBinding.OnSaveInstanceStateListener) {
            saveListeners -= listener
        }

        override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
            resultListeners += listener
        }

        override fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
            resultListeners -= listener
        }

        override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
            permissionListeners += listener
        }

        override fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
            permissionListeners -= listener
        }

        /** Forwards an activity result; true if a listener handled it. */
        fun activityResult(requestCode: Int, resultCode: Int, data: Intent? = null) =
            resultListeners.toList().map { it.onActivityResult(requestCode, resultCode, data) }.any { it }

        /** Forwards a permission result; true if a listener handled it. */
        fun permissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
            permissionListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
    }
}
