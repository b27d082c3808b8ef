/*
 * Exercises two channels on SuiteApp engines that share one Robolectric process: the launch state
 * an engine reports across start and recreate, and the camera settings snapshots one app publishes
 * and the other apps read back as the newest.
 */
package org.renlebex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraRollTest {
    private val launch = "trulysuite/camera_launch"

    @Test
    fun launchStateFollowsTheReportedRestore() {
        val app = SuiteApp("org.renlebex.android.camera")
        // Before start attaches an activity, the launch state is unknown.
        assertEquals("unknown", app.call(launch, "how").value)
        app.start()
        assertEquals("fresh", app.call(launch, "how").value)
        app.recreate()
        // After recreate, which reattaches the activity with the state saved by
        // detachForConfigChanges, the reply is restored.
        assertEquals("restored", app.call(launch, "how").value)
        assertTrue(app.call(launch, "other").notImplemented)
    }

    private val settings = "trustedmutuals/shared_camera_settings"

    @Test
    fun newestSnapshotAmongTheOtherAppsWins() {
        val a = SuiteApp("org.renlebex.android.chat")
        val b = SuiteApp("org.renlebex.android.sms")
        val c = SuiteApp("org.renlebex.android.map")
        a.call(settings, "publish", mapOf("at" to 100, "json" to "{\"zoom\":1}"))
        // The Int 100 comes back as the Long 100L, and from names the publishing package, not the
        // asking one.
        assertEquals(mapOf("at" to 100L, "json" to "{\"zoom\":1}", "from" to a.packageName), b.call(settings, "newest").value)
        // 5_000_000_000 is past the Int range, so this also checks that a Long timestamp is kept
        // whole and outranks 100.
        c.call(settings, "publish", mapOf("at" to 5_000_000_000L, "json" to "{\"zoom\":3}"))
        assertEquals(c.packageName, (b.call(settings, "newest").value as Map<*, *>)["from"])
        // On equal timestamps the package listed first keeps the win.
        a.call(settings, "publish", mapOf("at" to 5_000_000_000L, "json" to "{\"zoom\":2}"))
        assertEquals(a.packageName, (b.call(settings, "newest").value as Map<*, *>)["from"])
    }

    @Test
    fun publishWithoutTimeOrJsonKeepsThePreviousSnapshot() {
        val a = SuiteApp("org.renlebex.android.chat")
        val b = SuiteApp("org.renlebex.android.sms")
        a.call(settings, "publish", mapOf("at" to 100, "json" to "kept"))
        // Three publishes that must leave the snapshot alone: no at, an at of 0, and an empty
        // json.
        for (arguments in listOf(mapOf("json" to "x"), mapOf("at" to 0, "json" to "x"), mapOf("at" to 200, "json" to ""))) {
            val reply = a.call(settings, "publish", arguments)
            // Each is still answered without an error or notImplemented, so a dropped snapshot
            // gives the caller no sign.
            assertTrue(reply.error == null && !reply.notImplemented)
        }
        assertEquals("kept", (b.call(settings, "newest").value as Map<*, *>)["json"])
    }

    @Test
    fun newestSkipsTheAskingAppAndIsNullWithoutOthers() {
        val a = SuiteApp("org.renlebex.android.chat")
        assertNull(a.call(settings, "newest").value)
        a.call(settings, "publish", mapOf("at" to 100, "json" to "own"))
        // The app's own publish is skipped, so with no other publisher newest stays null.
        assertNull(a.call(settings, "newest").value)
    }
}
