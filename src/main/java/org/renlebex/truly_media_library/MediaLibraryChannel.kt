/*
 * Bridges the Android media store to a Flutter method channel: permission checks and requests, a
 * folder list with per-kind counts, a flat item list, thumbnails, sampled video frames, copies
 * into the cache, and moves between folders. Blocking work goes through `background`, which runs
 * it on a two-thread pool and posts the reply back on the main looper. Folder and item listing
 * share `volumes`, `sources` and `folderOf`, so both build the same `volume|path` folder ids, and
 * `items` can be filtered by ids that `folders` returned. A move runs in two stages: refused files
 * wait in `pendingMove` while the user answers a write request, and the outcome arrives through
 * `moveResult`.
 */
package org.renlebex.truly_media_library

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

/**
 * Backs `trustedmutuals/media_library`.
 */
class MediaLibraryChannel(
    private val activity: Activity,
    private val withPermissions: (Array<String>, () -> Unit) -> Unit,
) {
    /**
     * `MOVE_REQUEST` reuses `MediaMoves.CODE`, so `moveResult` can tell the grant's result apart
     * from other activity results.
     */
    companion object {
        const val CHANNEL = "trustedmutuals/media_library"

        /// Request code of the move grant.
        private const val MOVE_REQUEST = MediaMoves.CODE
    }

    // MediaStore cursors, thumbnail decoding and retriever work are blocking IO.
    // It runs on this pool; replies are posted back to the main thread.
    private val io = Executors.newFixedThreadPool(2)
    /**
     * Every `MethodChannel.Result` is answered through this handler, so replies reach Flutter on
     * the main thread even when the work ran on `io`.
     */
    private val main = Handler(Looper.getMainLooper())

    // A move the user has to grant on Android 11+, held until [moveResult]
    // together with how many files had already moved.
    private var pendingMove: Triple<List<Uri>, String, MethodChannel.Result>? = null
    /**
     * The count that moved in the first pass of the pending move, added to the retry's count in
     * `moveResult`.
     */
    private var movedSoFar = 0

    /**
     * Also publishes this instance as `MediaMoves.current`, so whatever holds that reference can
     * forward the grant's result to `moveResult`.
     */
    fun register(messenger: BinaryMessenger) {
        MediaMoves.current = this
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "granted" -> result.success(
                    mapOf(
                        "visual" to canRead(true),
                        "audio" to canRead(false),
                    ),
                )
                "ask" -> ask(call.argument<Boolean>("audio") == true, result)
                "folders" -> background(result) { folders() }
                "items" -> background(result) { items(call) }
                "thumbnail" -> background(result) {
                    // A thumbnail side defaults to 256 when Flutter sends no size.
                    thumbnail(
                        Uri.parse(call.argument<String>("uri")),
                        call.argument<Int>("size") ?: 256,
                    )
                }
                "frames" -> background(result) {
                    // Without arguments this gives five frames, each 256 pixels wide.
                    frames(
                        Uri.parse(call.argument<String>("uri")),
                        call.argument<Int>("count") ?: 5,
                        call.argument<Int>("size") ?: 256,
                    )
                }
                "copy" -> background(result) {
                    // An item copied without a name still gets a usable file name, ending in
                    // `_media`.
                    copy(Uri.parse(call.argument<String>("uri")), call.argument<String>("name") ?: "media")
                }
                "move" -> {
                    // `move` is not wrapped in `background`, because its reply may have to wait
                    // for the user's answer to a write request; it schedules its own pool work.
                    val uris = call.argument<List<String>>("uris") ?: emptyList()
                    val relativePath = call.argument<String>("relativePath") ?: ""
                    move(uris, relativePath, result)
                }
                else -> result.notImplemented()
            }
        }
    }

    /// Move media between folders on one volume.
    ///
    /// MediaStore has no move, so a move is setting `RELATIVE_PATH`. Files whose
    /// update is refused are asked for with a write request on Android 11+.
    ///
    /// Replies with how many actually moved.
    private fun move(uris: List<String>, relativePath: String, result: MethodChannel.Result) {
        // `RELATIVE_PATH` exists from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || relativePath.isEmpty() || uris.isEmpty()) {
            // Nothing is touched here: below API 29, or with no folder or no files, the reply is 0
            // at once.
            result.success(0)
            return
        }
        // `RELATIVE_PATH` values end in a slash, so "Music" becomes "Music/", while "Music/" is
        // kept as it is.
        val path = if (relativePath.endsWith("/")) relativePath else "$relativePath/"
        io.execute {
            val list = uris.map(Uri::parse)
            // What is refused with a SecurityException is asked for below.
            val (done, denied) = applyMove(list, path)
            // Deciding on a write request and launching it needs the activity, so this step runs
            // on the main thread.
            main.post {
                // One write request at a time, as with permissions: a move while one is open replies at once.
                if (denied.isEmpty() || pendingMove != null) {
                    result.success(done)
                    return@post
                }
                // `createWriteRequest` exists only from API 30, so below it refused files simply
                // don't count.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    result.success(done)
                    return@post
                }
                try {
                    // The state is stored before the request starts, so `moveResult` finds it when
                    // the answer comes; if launching throws, the catch clears it and replies with
                    // the first pass.
                    pendingMove = Triple(denied, path, result)
                    movedSoFar = done
                    val intent = MediaStore.createWriteRequest(activity.contentResolver, denied)
                    activity.startIntentSenderForResult(intent.intentSender, MOVE_REQUEST, null, 0, 0, 0)
                } catch (e: Exception) {
                    pendingMove = null
                    result.success(done)
                }
            }
        }
    }

    /// Returns how many moved, and what was refused with a SecurityException.
    private fun applyMove(list: List<Uri>, path: String): Pair<Int, List<Uri>> {
        // One `ContentValues` carrying only the new folder is used for every file.
        val values = ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, path) }
        val denied = mutableListOf<Uri>()
        var done = 0
        for (uri in list) {
            try {
                // A file counts only when the update reports at least one row; an update of zero
                // rows is neither counted nor retried.
                if (activity.contentResolver.update(uri, values, null, null) > 0) done++
            } catch (e: SecurityException) {
                denied += uri
            } catch (e: Exception) {
                // Nothing else can be done with this one; the rest still move.
            }
        }
        // For example, with five URIs where three update, one throws `SecurityException` and one
        // returns 0, the result is 3 together with a one-element list.
        return done to denied
    }

    /// Handles the result of the move grant; returns false for other request codes.
    fun moveResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != MOVE_REQUEST) return false
        // With a matching code but nothing pending, the result is still claimed as handled, and no
        // reply is sent.
        val (denied, path, result) = pendingMove ?: return true
        pendingMove = null
        // A refused or cancelled grant reports just the first pass's count.
        if (resultCode != Activity.RESULT_OK) {
            result.success(movedSoFar)
            return true
        }
        io.execute {
            // After the grant the refused files are updated again; any that still fail are left
            // out of the total.
            val (done, _) = applyMove(denied, path)
            main.post { result.success(movedSoFar + done) }
        }
        return true
    }

    // ── Bridging ────────────────────────────────────────────────────────────────

    /**
     * Runs [block] on the IO pool, answering on the platform thread.
     */
    private fun background(result: MethodChannel.Result, block: () -> Any?) {
        io.execute {
            val outcome = try {
                // A block that returns null still succeeds, and Flutter then receives null.
                Result.success(block())
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post {
                val error = outcome.exceptionOrNull()
                if (error != null) {
                    // Falls back to the exception class when there is no message.
                    result.error("media_library", error.message ?: error.javaClass.simpleName, null)
                } else {
                    result.success(outcome.getOrNull())
                }
            }
        }
    }

    // ── Permission ──────────────────────────────────────────────────────────────

    /**
     * The permissions required before reading photos and videos.
     */
    private fun visualPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 photos and videos have separate read permissions.
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            // Below API 33 one storage permission covers every kind, so visual and audio ask for
            // the same thing.
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun audioPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /**
     * Whether media can be read.
     *
     * On Android 14 and above, access to user-selected photos and videos also
     * counts as readable.
     */
    private fun canRead(visual: Boolean): Boolean {
        // On API 34 a user who granted only selected photos fails the full check but still gets
        // true for visual; audio has no such fallback.
        if (!(if (visual) visualPermissions() else audioPermissions()).all(::granted)) {
            return visual &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        }
        return true
    }

    /**
     * Checks the current grant state only and never prompts.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for the visual permissions, plus the audio ones when [audio] is set. */
    private fun ask(audio: Boolean, result: MethodChannel.Result) {
        // Below API 33 both lists hold `READ_EXTERNAL_STORAGE`, so `distinct` leaves a single
        // entry instead of asking twice.
        val wanted = (visualPermissions() + if (audio) audioPermissions() else emptyArray())
            .distinct()
            .toTypedArray()
        // Reports what can be read once the request completes.
        withPermissions(wanted) {
            // The reply reports the state after the request, in the same shape as "granted",
            // whatever the user chose.
            result.success(mapOf("visual" to canRead(true), "audio" to canRead(false)))
        }
    }

    // ── Media ──────────────────────────────────────────────────────────────────

    /**
     * The external volumes to read, the primary volume first.
     */
    private fun volumes(): List<String> {
        // Below API 29 there is one merged external volume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return listOf(MediaStore.VOLUME_EXTERNAL)
        // `sortedBy` is stable, so the primary volume moves to the front while the others keep the
        // order the system gave them.
        return MediaStore.getExternalVolumeNames(activity)
            .sortedBy { if (it == MediaStore.VOLUME_EXTERNAL_PRIMARY) 0 else 1 }
    }

    /**
     * Below API 29 only the merged volume exists, so nothing counts as removable there.
     */
    private fun removable(volume: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            volume != MediaStore.VOLUME_EXTERNAL_PRIMARY &&
            volume != MediaStore.VOLUME_EXTERNAL

    /**
     * Pairs a kind label, one of "photo", "video" and "audio", with the content URI of that store
     * on one volume.
     */
    private class Source(val kind: String, val uri: Uri)

    /**
     * The order, photo then video then audio, is the order `folders` and `items` query the stores
     * in, and also the order of `folders`' count slots.
     */
    private fun sources(volume: String, visual: Boolean, audio: Boolean): List<Source> = buildList {
        if (visual) {
            add(Source("photo", MediaStore.Images.Media.getContentUri(volume)))
            add(Source("video", MediaStore.Video.Media.getContentUri(volume)))
        }
        if (audio) add(Source("audio", MediaStore.Audio.Media.getContentUri(volume)))
    }

    /**
     * `RELATIVE_PATH` only exists from API 29; below it the folder comes from
     * the file's own path.
     */
    private fun relativeColumn(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The column is left out of projections below API 29, where it does not exist.
            MediaStore.MediaColumns.RELATIVE_PATH
        } else {
            null
        }

    /** The folder of an item and its name, from [relativePath] or else the parent of [data]. */
    private fun folderOf(relativePath: String?, data: String?): Pair<String, String> {
        // From API 29 the path is relative, such as "DCIM/Camera/"; below it, it is absolute, such
        // as "/storage/emulated/0/DCIM/", so the same folder gets different ids on the two.
        var path = relativePath.orEmpty()
        if (path.isEmpty() && !data.isNullOrEmpty()) {
            // `File.parent` drops the file name, and the trailing slash keeps the result in the
            // same form as `RELATIVE_PATH`.
            File(data).parent?.let { path = "$it/" }
        }
        // "DCIM/Camera/" gives the name "Camera"; a bare "/" trims to nothing, so `ifEmpty` makes
        // the name "/" instead of an empty string.
        val name = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }
        return path to name
    }

    // ── Folders ─────────────────────────────────────────────────────────────────

    private fun folders(): List<Map<String, Any?>> {
        // `counts` holds photos, videos and audio in slots 0 to 2, and is changed in place while
        // the cursor is read.
        data class Folder(
            val id: String,
            val name: String,
            val path: String,
            val volume: String,
            val counts: IntArray,
        )

        // Stores the app cannot read are not queried at all, so their counts stay 0.
        val visual = canRead(true)
        val audio = canRead(false)
        // Insertion order is kept, so folders come out by volume (primary first) and then by the
        // store in which they were first seen.
        val found = linkedMapOf<String, Folder>()
        val index = listOf("photo", "video", "audio")

        for (volume in volumes()) {
            for (source in sources(volume, visual, audio)) {
                // Below API 29 the projection is only `DATA`.
                val projection = arrayOf(relativeColumn(), MediaStore.MediaColumns.DATA)
                    .filterNotNull()
                    .toTypedArray()
                activity.contentResolver
                    .query(source.uri, projection, null, null, null)
                    ?.use { cursor ->
                        val relativeIndex = relativeColumn()
                            ?.let(cursor::getColumnIndex)
                            ?: -1
                        // `getColumnIndex` gives -1 for a missing column, and that index is then
                        // read as null.
                        val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)

                        while (cursor.moveToNext()) {
                            val relative = if (relativeIndex >= 0) cursor.getString(relativeIndex) else null
                            val data = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                            val (path, name) = folderOf(relative, data)
                            // An item without a folder is skipped.
                            if (path.isEmpty()) continue

                            // For example "external_primary|DCIM/Camera/"; the same path on two
                            // volumes gives two folders.
                            val id = "$volume|$path"
                            val folder = found.getOrPut(id) {
                                Folder(id, name, path, volume, IntArray(3))
                            }
                            // `index` maps the source kind to its slot, so a video row raises slot
                            // 1.
                            folder.counts[index.indexOf(source.kind)]++
                        }
                    }
            }
        }

        // Each folder is sent as a flat map, with the three counts as separate keys.
        return found.values.map { folder ->
            mapOf(
                "id" to folder.id,
                "name" to folder.name,
                "path" to folder.path,
                "volume" to folder.volume,
                "removable" to removable(folder.volume),
                "photos" to folder.counts[0],
                "videos" to folder.counts[1],
                "audio" to folder.counts[2],
            )
        }
    }

    // ── Items ───────────────────────────────────────────────────────────────────

    private fun items(call: MethodCall): List<Map<String, Any?>> {
        // No "folders" argument means every folder; an empty list matches none.
        val wanted = call.argument<List<String>>("folders")?.toSet()
        // Only an explicit false drops removable volumes; a missing argument keeps them.
        val skipRemovable = call.argument<Boolean>("removable") == false
        // The default cap is 2000 items.
        val limit = call.argument<Int>("limit") ?: 2000

        val visual = canRead(true)
        val audio = canRead(false)
        val out = mutableListOf<Map<String, Any?>>()

        for (volume in volumes()) {
            if (skipRemovable && removable(volume)) continue

            for (source in sources(volume, visual, audio)) {
                // Photos get no duration column, and below API 29 no store asks for one.
                val duration = if (source.kind != "photo" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.MediaColumns.DURATION
                } else {
                    null
                }
                // `DATE_TAKEN` is only asked of the photo store.
                val projection = arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATA,
                    relativeColumn(),
                    if (source.kind == "photo") MediaStore.Images.Media.DATE_TAKEN else null,
                    duration,
                ).filterNotNull().toTypedArray()

                // Each store is read newest first by `DATE_ADDED`, which lets the per-source cap
                // keep the most recent rows.
                activity.contentResolver
                    .query(source.uri, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
                    ?.use { cursor ->
                        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                        val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        val mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                        val addedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                        val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                        val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                        val relativeIndex = relativeColumn()?.let(cursor::getColumnIndex) ?: -1
                        // `DATE_TAKEN` is only in the photo projection, so this index is -1 for
                        // video and audio.
                        val takenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                        val durationIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
                        } else {
                            -1
                        }

                        var taken = 0
                        // `taken` counts only rows that pass the folder filter, and each source
                        // stops after `limit` of them, so before the final cut the list can hold
                        // up to `limit` per store and volume.
                        while (cursor.moveToNext() && taken < limit) {
                            val relative = if (relativeIndex >= 0) cursor.getString(relativeIndex) else null
                            val data = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                            val (path, folderName) = folderOf(relative, data)

                            val folderId = "$volume|$path"
                            // Rows from other folders are skipped before being counted toward the
                            // cap.
                            if (wanted != null && folderId !in wanted) continue

                            // The item URI is the store URI with the row id appended.
                            val uri = ContentUris.withAppendedId(source.uri, cursor.getLong(idIndex))
                            // `DATE_TAKEN` is in milliseconds, `DATE_ADDED` in seconds.
                            val capturedAt = when {
                                // A photo with a `DATE_TAKEN` is used as is; otherwise a
                                // `DATE_ADDED` of 1500 seconds becomes 1500000 ms, so all
                                // `takenAt` values share one unit.
                                takenIndex >= 0 && !cursor.isNull(takenIndex) -> cursor.getLong(takenIndex)
                                addedIndex >= 0 -> cursor.getLong(addedIndex) * 1000L
                                else -> 0L
                            }

                            // Fields whose column is missing are sent as null, or as 0 for `size`
                            // and `duration`.
                            out += mapOf(
                                "uri" to uri.toString(),
                                "name" to if (nameIndex >= 0) cursor.getString(nameIndex) else null,
                                "mime" to if (mimeIndex >= 0) cursor.getString(mimeIndex) else null,
                                "kind" to source.kind,
                                "takenAt" to capturedAt,
                                "size" to if (sizeIndex >= 0) cursor.getLong(sizeIndex) else 0L,
                                "duration" to if (durationIndex >= 0) cursor.getLong(durationIndex) else 0L,
                                "folder" to folderId,
                                "folderName" to folderName,
                                "removable" to removable(volume),
                            )
                            taken++
                        }
                    }
            }
        }

        // Each source arrives sorted on its own, so the whole is ordered here,
        // before the limit is applied.
        out.sortByDescending { (it["takenAt"] as Long) }
        // The cut keeps the newest `limit` items across all stores; `subList` is a view of `out`.
        return if (out.size > limit) out.subList(0, limit) else out
    }

    // ── Thumbnails ──────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun thumbnail(uri: Uri, size: Int): ByteArray? {
        // A failed `loadThumbnail` yields null, and Flutter receives null rather than an error.
        val bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                activity.contentResolver.loadThumbnail(uri, Size(size, size), null)
            } catch (e: Exception) {
                null
            }
        } else {
            // Before API 29 there is no loadThumbnail; the legacy thumbnail
            // stores are used instead.
            val id = ContentUris.parseId(uri)
            // Whether the item is a video is judged from "/video/" in the URI text, which video
            // store URIs contain.
            val isVideo = uri.toString().contains("/video/")
            if (isVideo) {
                MediaStore.Video.Thumbnails.getThumbnail(
                    activity.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null,
                )
            } else {
                // The legacy stores have no size argument; the mini thumbnail is cut down to
                // `size`×`size` by `extractThumbnail`.
                val small = MediaStore.Images.Thumbnails.getThumbnail(
                    activity.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null,
                )
                small?.let { ThumbnailUtils.extractThumbnail(it, size, size) }
            }
        }
        // Thumbnails are returned as JPEG bytes at quality 80.
        return bitmap?.let {
            ByteArrayOutputStream().use { stream ->
                it.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                stream.toByteArray()
            }
        }
    }

    /**
     * Frames spread evenly across a video, leaving out its very start and end.
     */
    @Suppress("DEPRECATION")
    private fun frames(uri: Uri, count: Int, size: Int): List<ByteArray> {
        // The retriever is released in the `finally` block, even when reading the source throws.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(activity, uri)
            // Missing or non-numeric duration metadata becomes 0, and then every frame is taken at
            // time 0.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L

            val out = mutableListOf<ByteArray>()
            for (i in 1..count) {
                // With a 10000 ms video and a count of 4, the step is a fifth of the length,
                // giving 2, 4, 6 and 8 seconds in microseconds; neither 0 nor the end is ever
                // sampled, and a count of 0 or less gives an empty list.
                val timeUs = durationMs * 1000L * i / (count + 1)
                val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        timeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        size,
                        size,
                    )
                } else {
                    // No scaled variant before API 27: the frame comes out at source
                    // size and is shrunk here.
                    retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?.let { decoded -> Bitmap.createScaledBitmap(decoded, size, (decoded.height.toLong() * size / decoded.width.coerceAtLeast(1)).toInt().coerceAtLeast(1), true) }
                }
                // Frames the retriever can't decode are skipped, so the list can be shorter than
                // `count`.
                if (frame != null) {
                    out += ByteArrayOutputStream().use { stream ->
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                        stream.toByteArray()
                    }
                }
            }
            return out
        } finally {
            retriever.release()
        }
    }

    // ── Copy ────────────────────────────────────────────────────────────────────

    /**
     * Copies an item into the app's cache and returns the path.
     *
     * An existing non-empty copy is reused.
     */
    private fun copy(uri: Uri, name: String): String {
        // All copies share one folder in the cache, created on first use.
        val dir = File(activity.cacheDir, "media_library").apply { mkdirs() }
        // Every character other than word characters, dots and hyphens becomes an underscore, so
        // "My clip (1).mp4" becomes "My_clip__1_.mp4".
        val safe = name.replace(Regex("[^\\w.-]"), "_")
        // Two items can share a display name; the id keeps them apart.
        val target = File(dir, "${uri.lastPathSegment ?: System.nanoTime()}_$safe")

        // A zero-length file is treated as missing and copied again.
        if (!target.exists() || target.length() == 0L) {
            // Written aside and put in place whole, so a copy cut short is never reused.
            val part = File(dir, "${target.name}.part")
            // If the stream can't be opened, `error` throws `IllegalStateException`, which
            // `background` returns to Flutter as an error.
            activity.contentResolver.openInputStream(uri)?.use { input ->
                part.outputStream().use { input.copyTo(it) }
            } ?: error("cannot open $uri")
            // Only the completed `.part` file gets the final name, so the existence check above
            // sees only complete copies.
            part.renameTo(target)
        }
        // The same path is returned whether the file was just copied or reused.
        return target.path
    }
}
