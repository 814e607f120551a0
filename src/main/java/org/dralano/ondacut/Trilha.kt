package org.dralano.ondacut

/**
 * As trilhas de música que podem ser escolhidas.
 */
enum class Trilha(
    val emoji: String,
    val titulo: String,
    val faixa: String,
    val arquivo: String?, // nome do arquivo da faixa; null = sem música
) {
    ROCK("🕺", "Dance", "Dance the Night Away", "rock"),
    REGGAE("🌙", "Groove", "GreenNigth", "reggae"),
    RELAX("🌊", "Chill", "Digital Soul in the Delta", "relax"),
    /**
     * The only entry with no track file, so the clip keeps just its own sound.
     */
    SEM_MUSICA("🔇", "Sem música", "só o som do mar", null),
}
