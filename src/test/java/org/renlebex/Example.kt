package org.renlebex

import device.MediaStoreStandIn
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the Flutter engine, and the user, for both plug-ins, line by line through the
 * script given as -Dscript, over a copy of the media folder given as -Dmedia (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private lateinit var first: SuiteApp
    private val waiting = mutableListOf<FlutterEngine.Reply>()
    private val out = File("target/example").apply { mkdirs() }

    @Test
    fun run() {
        first = SuiteApp("org.renlebex.android").start()
        val apps = mutableMapOf(first.packageName to first)
        val given = File(System.getProperty("media"))
        val media = Files.createTempDirectory("media").toFile()
        given.copyRecursively(media)
        given.walk().forEach { File(media, it.relativeTo(given).path).setLastModified(it.lastModified()) }
        val store = MediaStoreStandIn.install(first, media)
        var app = first
        for (line in File(System.getProperty("script")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> call(app, words[1], words[2], words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue()) })
                "recreate" -> app.recreate()
                "allow", "deny" -> answered { first.answerPermissions(words[0] == "allow") }
                "approve", "refuse" -> answered { first.answerWriteRequest(store, words[0] == "approve") }
                "app" -> app = apps.getOrPut(words[1]) { SuiteApp(words[1]) }
                else -> error("unknown line: $line")
            }
        }
    }

    /** What the user was last asked for: a permission request and a write request. */
    private fun asked() = shadowOf(first.activity).let { listOf(it.lastRequestedPermission, it.lastIntentSenderRequest) }

    /** Prints the reply, or leaves the call waiting once the user is asked something. */
    private fun call(app: SuiteApp, channel: String, method: String, arguments: Any?) {
        val before = asked()
        val reply = app.engine.send(channel, method, arguments)
        if (app.engine.await(reply, stop = { asked().zip(before).any { (now, then) -> now !== then } })) {
            print(reply)
        } else {
            waiting += reply
            println("  waiting for the user")
        }
    }

    private fun answered(answer: () -> Unit) {
        answer()
        waiting.onEach { first.engine.await(it); print(it) }.clear()
    }

    private fun print(reply: FlutterEngine.Reply) =
        println("  " + if (reply.error != null || reply.notImplemented) reply else shown(reply.value))

    /** Byte arrays are written to files and shown as their path and size. */
    private fun shown(value: Any?): Any? = when (value) {
        is ByteArray -> File.createTempFile("bytes", ".jpg", out).apply { writeBytes(value) }.let { "$it (${value.size} bytes)" }
        is List<*> -> value.map(::shown)
        else -> value
    }

    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}
