// Stand-in for the device's media store, which Robolectric lacks: a ContentProvider under the
// authority "media" over real files laid out as <root>/<volume>/<relative path>/<file>. The folder
// external_primary is the primary volume; any other folder is a removable volume of that name.
package device

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

class MediaStoreStandIn : ContentProvider() {
    private lateinit var root: File
    private val files = mutableMapOf<Long, File>()
    private val granted = mutableSetOf<Long>()
    private val waiting = mutableSetOf<Long>()

    private class Item(val id: Long, val file: File, val volume: String, val relativePath: String, val mime: String)

    override fun onCreate() = true

    /** Every media file under the root, each with the id it got when first seen. */
    @Synchronized
    private fun scan(): List<Item> {
        root.walk().filter { it.isFile && it !in files.values && MIME[it.extension.lowercase()] != null }
            .sorted().forEach { files[files.size + 1L] = it }
        return files.filterValues { it.exists() }.map { (id, file) ->
            val parts = file.relativeTo(root).invariantSeparatorsPath.split('/')
            val relative = parts.subList(1, parts.size - 1).joinToString("") { "$it/" }
            Item(id, file, parts[0], relative, MIME.getValue(file.extension.lowercase()))
        }
    }

    /** The items that [uri] names: `content://media/<volume>/<images|video|audio>/media[/<id>]`. */
    private fun items(uri: Uri): List<Item> {
        val segments = uri.pathSegments
        val kind = KINDS[segments.getOrNull(1)] ?: return emptyList()
        val id = segments.getOrNull(3)?.toLong()
        return scan().filter { it.volume == segments[0] && it.mime.startsWith(kind) && (id == null || it.id == id) }
    }

    private fun item(uri: Uri) = items(uri).singleOrNull() ?: throw FileNotFoundException("no item $uri")

    private fun value(item: Item, column: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> item.id
        MediaStore.MediaColumns.DISPLAY_NAME -> item.file.name
        MediaStore.MediaColumns.MIME_TYPE -> item.mime
        MediaStore.MediaColumns.DATE_ADDED -> item.file.lastModified() / 1000
        MediaStore.MediaColumns.SIZE -> item.file.length()
        MediaStore.MediaColumns.DATA -> item.file.path
        MediaStore.MediaColumns.RELATIVE_PATH -> item.relativePath
        MediaStore.MediaColumns.DATE_TAKEN -> item.file.lastModified()
        MediaStore.MediaColumns.DURATION -> if (item.mime.startsWith("video/")) {
            retriever(item).use { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() }
        } else {
            null
        }
        else -> throw IllegalArgumentException("no such column: $column")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection ?: COLUMNS
        // selection and selectionArgs are ignored in this stub, so every row the URI names is
        // returned, unlike the media store, which filters rows by them.
        var rows = items(uri).map { item -> columns.map { value(item, it) } }
        if (sortOrder != null) {
            // Only a single column name, optionally followed by ASC or DESC, is understood here,
            // with ASC when none is given; the media store accepts a full SQL ORDER BY clause.
            val (column, direction) = (sortOrder.trim().split(Regex("\\s+")) + "ASC").take(2)
            val index = columns.indexOf(column)
            require(index >= 0) { "no such column: $column" }
            rows = rows.sortedWith(compareBy { it[index] as Comparable<*>? })
            if (direction.equals("DESC", ignoreCase = true)) rows = rows.reversed()
        }
        return MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
    }

    override fun getType(uri: Uri): String? = items(uri).singleOrNull()?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri).file, ParcelFileDescriptor.parseMode(mode))

    /** The file where its type fits; else a video's thumbnail, a frame of it as a JPEG; audio has none. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val item = item(uri)
        if (ClipDescription.compareMimeTypes(item.mime, mimeTypeFilter) || !item.mime.startsWith("video/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
        val frame = retriever(item).use { it.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            ?: throw FileNotFoundException("no frame in $uri")
        val jpeg = File.createTempFile("thumb", ".jpg", context!!.cacheDir)
        jpeg.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(jpeg, ParcelFileDescriptor.MODE_READ_ONLY), 0, jpeg.length())
    }

    private fun retriever(item: Item) =
        MediaMetadataRetriever().apply { setDataSource(context!!, Uri.fromFile(item.file)) }

    /** Sets an item's `relative_path`: moves its file, keeping its id. Refuses what the app was not granted. */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = item(uri)
        if (item.id !in granted) throw SecurityException("${context!!.packageName} has no access to $uri")
        val path = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: return 0
        val target = File(File(root, item.volume), path).apply { mkdirs() }.resolve(item.file.name)
        if (!item.file.renameTo(target)) return 0
        files[item.id] = target
        return 1
    }

    /** `MediaStore.createWriteRequest`: keeps its items waiting for the user's [answer]. */
    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_write_request") return super.call(method, arg, extras)
        val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
        for (i in 0 until clip.itemCount) waiting += item(clip.getItemAt(i).uri).id
        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, intent) }
    }

    /** The user's answer to the waiting write request: an approval grants its items. */
    @Synchronized
    fun answer(approved: Boolean) {
        if (approved) granted += waiting
        waiting.clear()
    }

    /**
     * insert always returns null and creates nothing here, unlike the media store, which adds a
     * row and returns its URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * delete always reports 0 rows and removes nothing, unlike the media store.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "mp4" to "video/mp4", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ogg" to "audio/ogg",
        )
        private val KINDS = mapOf("images" to "image/", "video" to "video/", "audio" to "audio/")
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )

        /** Installs the store over [root] and mounts each of its folders as a volume. */
        fun install(context: Context, root: File): MediaStoreStandIn {
            val storage = shadowOf(context.getSystemService(StorageManager::class.java))
            for (volume in root.listFiles { file -> file.isDirectory }!!.sorted()) {
                val primary = volume.name == MediaStore.VOLUME_EXTERNAL_PRIMARY
                storage.addStorageVolume(
                    StorageVolumeBuilder(volume.name, volume, volume.name, UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(primary).setIsRemovable(!primary).setFsUuid(volume.name).build(),
                )
            }
            return Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY).get()
                .also { it.root = root }
        }
    }
}
