// Stand-in do MediaMuxer do telefone: grava um mp4 de verdade pelo MediaMuxerCompat do media3-muxer.
package org.dralano.ondacut.stubs

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.media3.muxer.MediaMuxerCompat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMuxer::class)
class ShadowGravador {
    private lateinit var muxer: MediaMuxerCompat

    /**
     * The format argument is ignored and output is always MP4, while MediaMuxer also writes WebM
     * and 3GPP.
     */
    @Implementation
    fun __constructor__(path: String, format: Int) { muxer = MediaMuxerCompat(path, MediaMuxerCompat.OUTPUT_FORMAT_MP4) }

    @Implementation
    fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)

    @Implementation
    fun setOrientationHint(degrees: Int) = muxer.setOrientationHint(degrees)

    @Implementation
    fun start() = muxer.start()

    @Implementation
    fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) =
        muxer.writeSampleData(trackIndex, byteBuf, bufferInfo)

    @Implementation
    fun stop() = muxer.stop()

    @Implementation
    fun release() = muxer.release()
}
