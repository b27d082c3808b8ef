package org.renlebex.truly_camera

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Serves this app's [SharedCameraSettings] snapshot to the other suite apps at
 * `content://<package>.camerasettings`: one row, the timestamp and the JSON, or none before a
 * publish.
 */
class CameraSettingsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val prefs = SharedCameraSettings.prefs(context!!)
        val cursor = MatrixCursor(arrayOf("at", "json"))
        val json = prefs.getString("json", null)
        if (json != null) cursor.addRow(arrayOf<Any>(prefs.getLong("at", 0L), json))
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
