package com.lansavio.feature.reader

/**
 * A line's translated text and the numbers of the parts it was read in.
 */
data class LineReading(val text: String, val parts: List<PartReading>) {
    /**
     * With no parts these totals are zero and capped is false.
     */
    val pieces get() = parts.sumOf { it.pieces }
    val tokens get() = parts.sumOf { it.tokens }
    val steps get() = parts.sumOf { it.steps }
    val capped get() = parts.any { it.capped }
    val ms get() = parts.sumOf { it.ms }

    /**
     * The line's certainty: the mean of its parts' log-probabilities, each
     * weighted by its token count plus one; null when there are no parts.
     */
    val meanLogProb: Double? get() = if (parts.isEmpty()) null else
        parts.sumOf { it.meanLogProb * (it.tokens + 1) } / parts.sumOf { it.tokens + 1 }

    /**
     * EMPTY has no parts, so its meanLogProb is null. Every +1 keeps zero-token parts weighted and
     * the divisor positive.
     */
    companion object {
        val EMPTY = LineReading("", emptyList())
    }
}
