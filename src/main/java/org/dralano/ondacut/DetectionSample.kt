package org.dralano.ondacut

/** Caixas detectadas num instante t. */
data class DetectionSample(val t: Double, val boxes: List<Box>)
