/*
 * Drives the media library channel of one started SuiteApp against MediaStoreStandIn, which serves
 * real files written under a temporary root: two photos and a song on the primary volume and an
 * MP4 on the removable volume 1234-abcd. setUp writes the photos with Android's Bitmap and the
 * clip with JCodec, and gives each file a fixed modification time so the newest-first order is
 * known. Requests that wait for the user, permission asks and write requests, are sent with
 * engine.send, left pending, and resolved through SuiteApp's answerPermissions or
 * answerWriteRequest before the reply is read.
 */
package org.renlebex

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import device.MediaStoreStandIn
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_media_library.MediaMoves
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    private val channel = "trustedmutuals/media_library"
    /**
     * JUnit makes a new instance for each test, so every test gets its own fresh temporary root.
     */
    private val root: File = Files.createTempDirectory("media").toFile()
    private lateinit var store: MediaStoreStandIn
    private lateinit var app: SuiteApp

    /** Writes a file under the media root, modified [age] seconds before the newest. */
    private fun media(path: String, age: Int, write: (File) -> Unit = { it.writeText(path) }) =
        File(root, path).apply { parentFile!!.mkdirs(); write(this); setLastModified(1_700_000_000_000 - age * 1000L) }

    private fun photo(file: File) = file.outputStream().use {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Three seconds at 25 fps, one colour a second, so each second starts with its own key frame. */
    private fun video(file: File) {
        val encoder = SequenceEncoder.createSequenceEncoder(file, 25)
        // Samples are stored as the value less 128, so 127 is full and -128 is none: one second of
        // red, then green, then blue.
        for (rgb in listOf(intArrayOf(127, -128, -128), intArrayOf(-128, 127, -128), intArrayOf(-128, -128, 127))) {
            val picture = Picture.create(64, 48, ColorSpace.RGB)
            val plane = picture.getPlaneData(0)
            // The RGB plane is interleaved, so i % 3 picks the channel of each sample.
            for (i in plane.indices) plane[i] = rgb[i % 3].toByte()
            // 25 copies of one picture make one second at 25 fps, three seconds in all.
            repeat(25) { encoder.encodeNativeFrame(picture) }
        }
        encoder.finish()
    }

    @Before
    fun setUp() {
        // Ages give times of 1_700_000_000_000 minus 30, 10, 20 and 0 seconds, so newest first is
        // clip.mp4, b.jpg, song.mp3, a.jpg.
        media("external_primary/DCIM/Camera/a.jpg", 30, ::photo)
        media("external_primary/DCIM/Camera/b.jpg", 10, ::photo)
        media("external_primary/Music/song.mp3", 20)
        media("1234-abcd/Movies/clip.mp4", 0, ::video)
        app = SuiteApp("org.renlebex.android").start()
        store = MediaStoreStandIn.install(app, root)
    }

    /**
     * Grants all three read permissions at once, so the tests that call it see every volume and
     * kind.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    @Suppress("UNCHECKED_CAST")
    private fun items(arguments: Map<String, Any?> = emptyMap()) =
        app.call(channel, "items", arguments).value as List<Map<String, Any?>>

    /**
     * single throws unless exactly one item has this display name.
     */
    private fun uri(name: String) = items().single { it["name"] == name }["uri"] as String

    @Test
    fun askRepliesWhatCanBeReadOnceTheRequestIsAnswered() {
        assertEquals(mapOf("visual" to false, "audio" to false), app.call(channel, "granted").value)
        // Denying first shows that a later ask still reaches the user and that the reply follows
        // each answer.
        for (allow in listOf(false, true)) {
            val reply = app.engine.send(channel, "ask", mapOf("audio" to true))
            // The reply stays pending until the permission request is answered.
            assertFalse(reply.done)
            // With audio asked for, three permissions are requested in one go.
            assertEquals(3, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.size)
            app.answerPermissions(allow)
            assertEquals(mapOf("visual" to allow, "audio" to allow), reply.value)
        }
        assertEquals(mapOf("visual" to true, "audio" to true), app.call(channel, "granted").value)
    }

    @Test
    fun userSelectedMediaCountAsVisual() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        // The user-selected permission alone counts as visual access but not as audio.
        assertEquals(mapOf("visual" to true, "audio" to false), app.call(channel, "granted").value)
    }

    @Test
    fun foldersCountEachKindOnEveryVolume() {
        grant()
        val folders = app.call(channel, "folders").value as List<*>
        // Volumes come in the order listed, primary first; 1234-abcd is removable because install
        // marks every non-primary folder so, and each id joins volume and path with a bar.
        assertEquals(
            listOf(
                mapOf("id" to "external_primary|DCIM/Camera/", "name" to "Camera", "path" to "DCIM/Camera/", "volume" to "external_primary", "removable" to false, "photos" to 2, "videos" to 0, "audio" to 0),
                mapOf("id" to "external_primary|Music/", "name" to "Music", "path" to "Music/", "volume" to "external_primary", "removable" to false, "photos" to 0, "videos" to 0, "audio" to 1),
                mapOf("id" to "1234-abcd|Movies/", "name" to "Movies", "path" to "Movies/", "volume" to "1234-abcd", "removable" to true, "photos" to 0, "videos" to 1, "audio" to 0),
            ),
            folders,
        )
    }

    @Test
    fun itemsComeNewestFirstFilteredAndCut() {
        grant()
        val all = items()
        assertEquals(listOf("clip.mp4", "b.jpg", "song.mp3", "a.jpg"), all.map { it["name"] })
        // 75 frames at 25 fps give the duration of 3000 milliseconds.
        assertEquals(listOf("video", 3000L, "Movies", true), all[0].let { listOf(it["kind"], it["duration"], it["folderName"], it["removable"]) })
        // Filtering out removable volumes drops only the clip on 1234-abcd.
        assertEquals(listOf("b.jpg", "song.mp3", "a.jpg"), items(mapOf("removable" to false)).map { it["name"] })
        assertEquals(listOf("b.jpg", "a.jpg"), items(mapOf("folders" to listOf("external_primary|DCIM/Camera/"))).map { it["name"] })
        // The limit cuts after sorting, so the two newest are kept.
        assertEquals(listOf("clip.mp4", "b.jpg"), items(mapOf("limit" to 2)).map { it["name"] })
    }

    @Test
    fun copyReusesAnEarlierCopyAndFailsForAGoneItem() {
        grant()
        val uri = uri("song.mp3")
        // The reply is the path of the copy, whose content matches the source file's.
        val path = app.call(channel, "copy", mapOf("uri" to uri, "name" to "my song.mp3")).value as String
        assertEquals("external_primary/Music/song.mp3", File(path).readText())
        // The space in the given name becomes an underscore in the copy's file name.
        assertTrue(path.endsWith("_my_song.mp3"))
        File(path).writeText("earlier")
        // A second copy of the same URI returns the same path without rewriting it, as the kept
        // text earlier shows.
        assertEquals(path, app.call(channel, "copy", mapOf("uri" to uri, "name" to "my song.mp3")).value)
        assertEquals("earlier", File(path).readText())
        // A read cut short leaves nothing that a later copy reuses.
        val cut = uri("a.jpg")
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(Uri.parse(cut)) {
            // Yields four bytes, then fails, to make a read that breaks partway.
            object : InputStream() { var left = 4; override fun read() = if (left-- > 0) 'x'.code else throw IOException("cut") }
        }
        // Failing twice shows the first failure left no partial file for the second call to reuse.
        repeat(2) { assertEquals("media_library", app.call(channel, "copy", mapOf("uri" to cut, "name" to "a.jpg")).error) }
        File(root, "external_primary/Music/song.mp3").delete()
        // Once the source file is deleted, the copy fails with the media_library error code.
        assertEquals("media_library", app.call(channel, "copy", mapOf("uri" to uri, "name" to "gone.mp3")).error)
    }

    private fun decode(jpeg: Any?) = (jpeg as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun thumbnailsAndFramesAreJpegs() {
        grant()
        val a = uri("a.jpg")
        val photo = decode(app.call(channel, "thumbnail", mapOf("uri" to a, "size" to 100)).value)
        // The 400 by 300 photo asked for at size 100 must come back no larger than 200 on either
        // side.
        assertTrue(photo.width in 1..200 && photo.height in 1..200)
        val clip = uri("clip.mp4")
        assertTrue(decode(app.call(channel, "thumbnail", mapOf("uri" to clip)).value).width > 0)
        val frames = (app.call(channel, "frames", mapOf("uri" to clip, "count" to 3, "size" to 32)).value as List<*>).map(::decode)
        assertEquals(3, frames.size)
        // Masking each channel to its top three bits hides JPEG noise, so three distinct colours
        // mean one frame came from each second.
        assertEquals(3, frames.map { it.getPixel(10, 10) and 0xE0E0E0 }.distinct().size)
        // Audio has no thumbnail, and a deleted file gives null rather than an error.
        assertNull(app.call(channel, "thumbnail", mapOf("uri" to uri("song.mp3"))).value)
        File(root, "external_primary/DCIM/Camera/a.jpg").delete()
        assertNull(app.call(channel, "thumbnail", mapOf("uri" to a)).value)
    }

    /**
     * Sends a move to Pictures/Kept and waits until the reply is done or a new write request
     * appears; answer null means no request is expected or answered.
     */
    private fun move(uris: List<String>, answer: Boolean?): Any? {
        val asked = shadowOf(app.activity).lastIntentSenderRequest
        val reply = app.engine.send(channel, "move", mapOf("uris" to uris, "relativePath" to "Pictures/Kept"))
        // The request is detected by identity, against the one recorded before sending.
        app.engine.await(reply, stop = { shadowOf(app.activity).lastIntentSenderRequest !== asked })
        if (answer != null) {
            // The write request must carry MediaMoves.CODE, the code the plug-in checks in the
            // activity result.
            assertEquals(MediaMoves.CODE, shadowOf(app.activity).lastIntentSenderRequest.requestCode)
            app.answerWriteRequest(store, answer)
            app.engine.await(reply)
        }
        return reply.value
    }

    @Test
    fun moveAsksForRefusedItemsAndRepliesHowManyMoved() {
        grant()
        val (a, b) = listOf(uri("a.jpg"), uri("b.jpg"))
        // Refusing the write request moves nothing, so the reply is 0.
        assertEquals(0, move(listOf(a), answer = false))
        assertEquals(1, move(listOf(a), answer = true))
        // Both items count as moved, though a is already in Pictures/Kept from the move before.
        assertEquals(2, move(listOf(a, b), answer = true))
        // Both items were granted earlier, so no request is shown and the reply is already 2.
        assertEquals(2, move(listOf(a, b), answer = null))
        assertTrue(File(root, "external_primary/Pictures/Kept/b.jpg").exists())
        // The moved items keep their URIs, since the store keeps each id across a move.
        assertEquals(setOf(a, b), items(mapOf("folders" to listOf("external_primary|Pictures/Kept/"))).map { it["uri"] }.toSet())
        // An empty list moves nothing and asks nothing.
        assertEquals(0, move(emptyList(), answer = null))
    }
}
