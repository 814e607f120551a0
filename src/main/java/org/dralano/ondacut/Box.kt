/*
 * An axis-aligned box with centre helpers. The Float constructor widens every value to Double, so
 * all geometry is done in Double.
 */
package org.dralano.ondacut

/** Caixa de uma pessoa em px do frame DETECT_W×DETECT_H: canto superior esquerdo, largura e altura. */
data class Box(val x: Double, val y: Double, val w: Double, val h: Double) {
    constructor(x: Float, y: Float, w: Float, h: Float) : this(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble())

    val midX: Double get() = x + w / 2
    val midY: Double get() = y + h / 2
}
