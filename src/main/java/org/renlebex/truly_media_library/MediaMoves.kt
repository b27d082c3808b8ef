package org.renlebex.truly_media_library

/** Routes move-dialog activity results to the current [MediaLibraryChannel]. */
object MediaMoves {
    const val CODE = 7422

    @Volatile var current: MediaLibraryChannel? = null

    /**
     * With no current channel, results are reported as unhandled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean =
        current?.moveResult(requestCode, resultCode) ?: false
}
