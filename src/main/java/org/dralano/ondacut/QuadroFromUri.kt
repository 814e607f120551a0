/*
 * Opens a frame sampler on the video, takes a calibration frame, closes the sampler, and returns
 * null on any failure.
 */
package org.dralano.ondacut

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun quadroFromUri(ctx: Context, uri: Uri): Bitmap?
{
    return try
    {
        FrameSampler(ctx, uri).use {
            sampler -> sampler.frameForCalibration()
        }
    }
    catch (e: Throwable)
    {
        null
    }
}
