// Stand-in for the device's video decoder: a Robolectric shadow of MediaMetadataRetriever, which
// decodes nothing under Robolectric, handing on to JCodec for an MP4's duration and its H.264 frames.
package device

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteBuffer
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class VideoDecoderShadow {
    private var data: ByteArray? = null

    private fun grab() = FrameGrab.createFrameGrab(
        ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(checkNotNull(data) { "no data source" })),
    )

    @Implementation
    fun setDataSource(context: Context, uri: Uri) {
        data = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
            (grab().videoTrack.meta.totalDuration * 1000).toLong().toString()
        } else {
            null
        }

    /** The key frame at or before [timeUs], whatever the option, as a sync-frame seek gives. */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val picture = grab().seekToSecondSloppy(timeUs.coerceAtLeast(0) / 1e6).nativeFrame ?: return null
        val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        val width = picture.croppedWidth
        val height = picture.croppedHeight
        val samples = rgb.getPlaneData(0)
        // Samples are stored as the value less 128.
        val pixels = IntArray(width * height) { i ->
            val at = ((i / width) * rgb.width + i % width) * 3
            val (r, g, b) = (0..2).map { samples[at + it] + 128 }
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, height) }
    }

    /** The frame scaled to fit in [dstWidth] by [dstHeight], keeping its aspect ratio. */
    @Implementation
    fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
        val frame = getFrameAtTime(timeUs, option) ?: return null
        val scale = minOf(dstWidth.toFloat() / frame.width, dstHeight.toFloat() / frame.height)
        return Bitmap.createScaledBitmap(
            frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true,
        )
    }

    @Implementation
    fun release() {
        data = null
    }
}
