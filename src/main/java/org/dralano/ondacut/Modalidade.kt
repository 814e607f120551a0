/*
 * Each entry's nome labels its card on Calibrar, and App starts with SURF.
 */
package org.dralano.ondacut

/** Modalidade das ondas procuradas: filtra as caixas pela proporção largura/altura. */
enum class Modalidade(val nome: String) {
    SURF("Surf"),
    BODYBOARD("Bodyboard"),
    AMBOS("Ambos"),
}
