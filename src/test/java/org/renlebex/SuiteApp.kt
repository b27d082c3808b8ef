package org.renlebex

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import device.MediaStoreStandIn
import io.flutter.embedding.engine.FlutterEngine
import org.renlebex.truly_camera.CameraSettingsProvider
import org.renlebex.truly_camera_roll.TrulyCameraRollPlugin
import org.renlebex.truly_media_library.TrulyMediaLibraryPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver

/**
 * One suite app in this process, as the start and the tests run it: its own package and
 * preferences, its settings provider installed as the manifest declares it, and an engine with
 * TrulyCameraRollPlugin attached.
 */
class SuiteApp(private val pkg: String) : ContextWrapper(RuntimeEnvironment.getApplication()) {
    val engine = FlutterEngine(this)
    private var controller: ActivityController<Activity>? = null
    val activity: Activity get() = controller!!.get()

    init {
        val authority = "$pkg.camerasettings"
        val provider = CameraSettingsProvider()
        provider.attachInfo(this, ProviderInfo().apply { this.authority = authority; exported = true })
        ShadowContentResolver.registerProviderInternal(authority, provider)
        engine.add(TrulyCameraRollPlugin())
    }

    override fun getPackageName() = pkg

    override fun getApplicationContext() = this

    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("${pkg}_$name", mode)

    /** Starts the activity with TrulyMediaLibraryPlugin added too, reported as a fresh start. */
    fun start(): SuiteApp {
        engine.add(TrulyMediaLibraryPlugin())
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        engine.attach(activity, null)
        return this
    }

    /** A configuration change: the state is saved, the activity recreated and the plug-ins reattached. */
    fun recreate() {
        val state = engine.detachForConfigChanges()
        controller!!.recreate()
        engine.attach(activity, state)
    }

    fun call(channel: String, method: String, arguments: Any? = null) = engine.call(channel, method, arguments)

    /** The user's answer to the permission request that is waiting: [allow] grants what was asked. */
    fun answerPermissions(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
        val results = IntArray(asked.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        engine.activityBinding!!.permissionsResult(request.requestCode, asked, results)
    }

    /** The user's answer to the write request that is waiting: an approval grants its items in [store]. */
    fun answerWriteRequest(store: MediaStoreStandIn, approve: Boolean) {
        store.answer(approve)
        val request = shadowOf(activity).lastIntentSenderRequest.requestCode
        engine.activityBinding!!.activityResult(request, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    }
}
