/*
 * Runs an action once the wanted runtime permissions are held. Missing ones are requested first,
 * and the stored action runs when onResult receives a result with CODE.
 */
package org.renlebex.truly_media_library

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class Permissions(private val activity: Activity) {
    private var pending: (() -> Unit)? = null

    fun withPermissions(wanted: Array<String>, then: () -> Unit) {
        val missing = wanted.filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty() || pending != null) return then()
        pending = then
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), CODE)
    }

    fun onResult(requestCode: Int): Boolean {
        if (requestCode != CODE) return false
        val resume = pending
        // Clearing before invoking lets the action itself call withPermissions and store a new
        // pending action.
        pending = null
        resume?.invoke()
        return true
    }

    companion object {
        const val CODE = 7431
    }
}
