package org.dralano.ondacut

import java.util.UUID

/**
 * Modelo de uma onda/ride: um intervalo [start,end] com atributos derivados
 * do movimento.
 */
data class Ride(
    val id: String = UUID.randomUUID().toString(),
    val start: Double,
    val end: Double,
    val speed: Double,
    val cyMed: Double,
    val xMed: Double = 640.0,
    val included: Boolean = true,
) {
    /**
     * Recomputed on each read and never stored. For example, start 3.5 and end 8.0 give 4.5.
     * Nothing here keeps end at or after start.
     */
    val duration: Double get() = end - start
}
