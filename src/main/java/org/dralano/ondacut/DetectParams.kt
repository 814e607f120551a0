package org.dralano.ondacut

/**
 * Parâmetros da detecção de ondas, com os valores padrão usados pelo detector.
 */
data class DetectParams(
    // Taxa de amostragem dos quadros (Hz).
    val sampleFPS: Double = 4.0,

    /** Faixa Y da água (px do frame amostrado). */
    val waterYMin: Double = 320.0,
    val waterYMax: Double = 396.0,

    /** Altura máxima plausível de uma caixa (px). */
    val maxBoxH: Double = 50.0,

    /** Altura mínima de uma caixa (px); abaixo disso é ruído. */
    val minBoxH: Double = 4.0,
    val maxArea: Double = 18000.0,

    /** Duração mínima de uma onda (s). */
    val minDur: Double = 5.0,
    val pad: Double = 2.0,

    /** Margem após a última detecção (s). */
    val padEnd: Double = 5.0,
    val maxGap: Double = 3.0,

    /** Duração máxima de uma onda (s). */
    val maxRideDur: Double = 30.0,
    val minRetidao: Double = 0.55,

    val modalidade: Modalidade = Modalidade.SURF,
    val jumpNorm: Double = 0.04,
    val vMinNorm: Double = 0.012,
    val vMaxNorm: Double = 0.05,
    val burstV: Double = 0.017,
    val cvMin: Double = 0.22,
    val cvDur: Double = 12.0,
    val edgeFrac: Double = 0.88,
    val trackJump: Double = 0.06,
    val netMinNorm: Double = 0.04,
    val seaMin: Double = 0.035,
    val edgeBand: Double = 0.06,
    val velFastMax: Double = 0.15,
    val hotSteps: Int = 2,
    val trackMinCount: Int = 4,
    // Confiança mínima do detector.
    val confidence: Float = 0.25f
)
