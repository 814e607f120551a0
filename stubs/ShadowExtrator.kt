// Stand-in do MediaExtractor do telefone: as amostras reais do mp4 atrás do descritor ou do uri, lidas
// inteiras no setDataSource pelo extrator Java do Media3 (o Transmux fecha o descritor logo depois).
package org.dralano.ondacut.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowExtrator {
    private class Amostra(val trilha: Int, val tempoUs: Long, val flags: Int, val dados: ByteArray)

    /** Junta os bytes de cada trilha e os corta em amostras a cada sampleMetadata. */
    private class Trilha(val indice: Int, val amostras: MutableList<Amostra>) : TrackOutput {
        var formato: Format? = null
        private val pendente = ByteArrayOutputStream()

        override fun format(format: Format) { formato = format }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            val b = ByteArray(length)
            val n = input.read(b, 0, length)
            if (n == C.RESULT_END_OF_INPUT) return if (allowEndOfInput) n else throw EOFException()
            pendente.write(b, 0, n)
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            val b = ByteArray(length)
            data.readBytes(b, 0, length)
            pendente.write(b)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val tudo = pendente.toByteArray()
            val fim = tudo.size - offset
            amostras.add(Amostra(indice, timeUs, flags, tudo.copyOfRange(fim - size, fim)))
            pendente.reset()
            pendente.write(tudo, fim, offset)
        }
    }

    private val formatos = ArrayList<MediaFormat>()
    private var amostras = listOf<Amostra>()
    private val escolhidas = HashSet<Int>()
    private var inicio = emptyMap<Int, Long>()
    private var pos = 0

    private fun ler(bytes: ByteArray) {
        val lidas = ArrayList<Amostra>()
        val trilhas = ArrayList<Trilha>()
        val extrator = Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED)
        extrator.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = Trilha(trilhas.size, lidas).also { trilhas.add(it) }
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        })
        val fonte = ByteArrayDataSource(bytes)
        fun abrir(p: Long) = DefaultExtractorInput(fonte, p, p + fonte.open(DataSpec.Builder().setUri(Uri.EMPTY).setPosition(p).build()))
        var entrada = abrir(0)
        val salto = PositionHolder()
        while (true) {
            when (extrator.read(entrada, salto)) {
                Extractor.RESULT_END_OF_INPUT -> break
                Extractor.RESULT_SEEK -> { fonte.close(); entrada = abrir(salto.position) }
            }
        }
        trilhas.forEach { formatos.add(MediaFormatUtil.createMediaFormatFromFormat(it.formato!!)) }
        // intercaladas pelo tempo, como num mp4
        amostras = lidas.sortedBy { it.tempoUs }
    }

    @Implementation
    fun setDataSource(fd: FileDescriptor) = ler(FileInputStream(fd).readBytes())

    /**
     * headers are ignored in this stub, while MediaExtractor sends them with HTTP requests.
     */
    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
        ler(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

    @Implementation
    fun getTrackCount(): Int = formatos.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = formatos[index]

    @Implementation
    fun selectTrack(index: Int) { escolhidas.add(index) }

    @Implementation
    fun unselectTrack(index: Int) { escolhidas.remove(index) }

    /** Cada trilha escolhida volta à amostra sync anterior a [timeUs]. */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        // mode is ignored, so SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC act like
        // SEEK_TO_PREVIOUS_SYNC here, unlike MediaExtractor, which honours each mode.
        inicio = escolhidas.associateWith { k ->
            val daTrilha = amostras.filter { it.trilha == k }
            (daTrilha.lastOrNull { it.tempoUs <= timeUs && it.flags and C.BUFFER_FLAG_KEY_FRAME != 0 } ?: daTrilha.firstOrNull())
                ?.tempoUs ?: 0L
        }
        pos = 0
    }

    // índice da amostra atual: a próxima de uma trilha escolhida, a partir do ponto do seek
    private fun atual(): Amostra? {
        while (pos < amostras.size) {
            val a = amostras[pos]
            if (a.trilha in escolhidas && a.tempoUs >= (inicio[a.trilha] ?: Long.MIN_VALUE)) return a
            pos++
        }
        return null
    }

    @Implementation
    fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
        val a = atual() ?: return -1
        byteBuf.clear().position(offset)
        byteBuf.put(a.dados).limit(offset + a.dados.size).position(offset)
        return a.dados.size
    }

    @Implementation
    fun getSampleTime(): Long = atual()?.tempoUs ?: -1

    @Implementation
    fun getSampleTrackIndex(): Int = atual()?.trilha ?: -1

    @Implementation
    fun getSampleFlags(): Int = atual()?.flags ?: 0

    @Implementation
    fun advance(): Boolean { atual() ?: return false; pos++; return atual() != null }

    /**
     * release frees nothing here, unlike MediaExtractor, which frees its native resources.
     */
    @Implementation
    fun release() {}
}
