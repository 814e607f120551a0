/*
 * Lazily creates the synthetic surf clip once and keeps it under target for later runs, using
 * ffmpeg, which runs the tool quietly with forced overwrite and fails on a nonzero exit.
 */
package org.dralano.ondacut

import java.io.File

/** Vídeos de teste feitos com o ffmpeg, uma vez por execução. */
object Videos {
    /**
     * 14 s de água clara em 1280×720 com som; de 3 a 11 s um surfista escuro (16×32, centro em y 350)
     * corre para a direita a 40 px/s a partir de x 200. Um keyframe por segundo.
     */
    val surfista: File by lazy {
        File("target/surfista.mp4").also {
            // A file left from an earlier run is reused as it is, so changes to these arguments
            // only take effect after that file is deleted.
            if (!it.exists()) ffmpeg("-f", "lavfi", "-i", "color=c=0x78B4D2:s=1280x720:r=25:d=14",
                "-f", "lavfi", "-i", "color=c=0x141414:s=16x32:r=25:d=14", "-f", "lavfi", "-i", "sine=frequency=440:duration=14",
                "-filter_complex", "[0][1]overlay=x='200+40*(t-3)':y=334:enable='between(t,3,11)'[v]", "-map", "[v]", "-map", "2",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-keyint_min", "25", "-sc_threshold", "0",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", it.path)
        }
    }

    fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).inheritIO().start()
        check(p.waitFor() == 0) { "ffmpeg falhou" }
    }
}
