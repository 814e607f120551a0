/*
 * Runs single-class object detection on camera frames with ONNX Runtime. The constructor loads the
 * model from assets and chooses an execution provider. detect() stretches a frame onto a reusable
 * square bitmap, and infer() turns its pixels into a planar float tensor, runs the session and
 * keeps anchors scoring at least p.confidence. nms() and iou() then drop overlapping boxes. The
 * buffers, pixel array and tile canvas are shared by every call, so calls to detect() must not
 * overlap, and close() ends the instance's use.
 */
package org.dralano.ondacut

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.nio.FloatBuffer
import java.util.EnumSet

/**
 * Rilevatore YOLOv8n (ONNX Runtime, input 640px).
 * Prova NNAPI senza CPU, poi NNAPI con fallback CPU, infine solo CPU 4-thread.
 */
class Detector(context: Context, private val p: DetectParams) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String
    private val inputSize: Int          // derivato dal modello
    val backend: String                 // es. "NNAPI 640px" / "CPU 640px"

    private val inputBuf: FloatBuffer   // derivato da inputSize
    private val pixels: IntArray        // derivato da inputSize
    private val tileBitmap: Bitmap      // derivato da inputSize (tile quadrato)
    private val tileCanvas: Canvas

    init {
        val bytes = context.assets.open("yolov8n_640.onnx").use { it.readBytes() }
        val opts = OrtSession.SessionOptions()
        opts.setIntraOpNumThreads(4)
        // NNAPI puro, poi NNAPI con fallback CPU, infine solo CPU
        val ep = try {
            // addNnapi throws if NNAPI cannot be added, so each failure falls through to the next,
            // looser choice; the resulting string only labels the backend.
            opts.addNnapi(EnumSet.of(NNAPIFlags.CPU_DISABLED))
            "NNAPI"
        } catch (e: Throwable) {
            try {
                opts.addNnapi()
                "NNAPI+CPU"
            } catch (e2: Throwable) {
                "CPU"
            }
        }
        session = env.createSession(bytes, opts)
        inputName = session.inputNames.first()
        // Dimension 2 of the NCHW input shape is the height; the rest of the code treats the input
        // as square.
        inputSize = (session.inputInfo[inputName]!!.info as TensorInfo).shape[2].toInt()
        backend = "$ep ${inputSize}px"
        // The buffer holds three 640×640 planes; require makes construction throw
        // IllegalArgumentException for any model whose input size is not 640.
        inputBuf = FloatBuffer.allocate(3 * 640 * 640).also { require(inputSize == 640) }
        pixels = IntArray(inputSize * inputSize)
        tileBitmap = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888)
        tileCanvas = Canvas(tileBitmap)
    }

    fun detect(frame: Bitmap): List<Box> {
        // Il frame viene scalato nel tile quadrato; le coordinate normalizzate
        // tornano in scala DETECT_W×DETECT_H.
        tileCanvas.drawBitmap(frame, android.graphics.Rect(0, 0, frame.width, frame.height),
            android.graphics.Rect(0, 0, inputSize, inputSize), null)
        // The frame is stretched, not letterboxed, so coordinates map back linearly: a left edge
        // at tile pixel 320 becomes 0.5, then 640 on the 1280-wide output, whatever the frame's
        // real width.
        return infer(tileBitmap).map { d ->
            Box(
                d.x * DETECT_W, d.y * DETECT_H,
                d.w * DETECT_W, d.h * DETECT_H
            )
        }
    }

    private fun infer(bmp: Bitmap): List<Det> {
        bmp.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        val sz = inputSize * inputSize
        inputBuf.rewind()
        val arr = inputBuf.array()
        // Converts packed ARGB ints into consecutive R, G, B planes scaled to 0..1, ignoring
        // alpha; for example 0xFF8000FF gives R 128/255 ≈ 0.502, G 0 and B 1.
        for (i in 0 until sz) {
            val c = pixels[i]
            arr[i] = ((c shr 16) and 0xFF) / 255f          // R
            arr[sz + i] = ((c shr 8) and 0xFF) / 255f       // G
            arr[2 * sz + i] = (c and 0xFF) / 255f           // B
        }
        val tensor = OnnxTensor.createTensor(
            env, inputBuf, longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong())
        )
        val out = session.run(mapOf(inputName to tensor))
        @Suppress("UNCHECKED_CAST")
        val pred = (out[0].value as Array<Array<FloatArray>>)[0]
        tensor.close(); out.close()

        val numAnchors = pred[0].size
        val cls = pred[4]   // punteggio della classe 0
        val dets = ArrayList<Det>()
        for (i in 0 until numAnchors) {
            val conf = cls[i]
            // Scores equal to the threshold are kept.
            if (conf < p.confidence) continue
            // cx/cy/w/h sono in pixel del tile: normalizzate su inputSize
            val cx = pred[0][i] / inputSize
            val cy = pred[1][i] / inputSize
            val w = pred[2][i] / inputSize
            val h = pred[3][i] / inputSize
            // Det stores the top-left corner, not the centre.
            dets.add(Det(cx - w / 2, cy - h / 2, w, h, conf))
        }
        return nms(dets)
    }

    private fun nms(dets: List<Det>): List<Det> {
        // Greedy suppression: the highest score is kept first. Two 0.2×0.2 boxes offset by half a
        // width have IoU 0.02/0.06 ≈ 0.33, so both survive.
        val sorted = dets.sortedByDescending { it.conf }
        val keep = ArrayList<Det>()
        val removed = BooleanArray(sorted.size)
        for (i in sorted.indices) {
            if (removed[i]) continue
            val a = sorted[i]
            keep.add(a)
            for (j in i + 1 until sorted.size) {
                if (!removed[j] && iou(a, sorted[j]) > IOU_NMS) removed[j] = true
            }
        }
        return keep
    }

    private fun iou(a: Det, b: Det): Float {
        val x1 = maxOf(a.x, b.x); val y1 = maxOf(a.y, b.y)
        val x2 = minOf(a.x + a.w, b.x + b.w); val y2 = minOf(a.y + a.h, b.y + b.h)
        val inter = maxOf(0f, x2 - x1) * maxOf(0f, y2 - y1)
        val union = a.w * a.h + b.w * b.h - inter
        // An empty or degenerate pair gives a union of zero or less, which returns 0 rather than
        // dividing.
        return if (union <= 0f) 0f else inter / union
    }

    override fun close() {
        session.close()
        // After this the tile bitmap is recycled, so detect() must not be called again.
        tileBitmap.recycle()
    }

    /**
     * Coordinates are normalised to the tile, with x and y at the top-left corner.
     */
    private class Det(val x: Float, val y: Float, val w: Float, val h: Float, val conf: Float)

    companion object {
        // Dimensioni del frame passato a detect(); le coordinate di uscita
        // sono scalate su queste dimensioni.
        const val DETECT_W: Int = 1280
        const val DETECT_H: Int = 720

        /**
         * Any box overlapping an already kept, higher-scoring box by more than this IoU is
         * discarded.
         */
        private const val IOU_NMS = 0.45f
    }
}
