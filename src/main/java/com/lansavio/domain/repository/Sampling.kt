package com.lansavio.domain.repository

import java.util.Locale

/**
 * Token-selection settings the reader samples with: temperature plus three truncation levers.
 */
data class Sampling(
    val temperature: Float,
    /** top-k — 0 disables; only the k most likely tokens survive otherwise. */
    val topK: Int = 40,
    /** top-p — the smallest token set covering this much probability survives. */
    val topP: Float = 0.95f,
    /** min-p — drops tokens this far below the leader's probability. */
    val minP: Float = 0.05f,
) {
    /**
     * Checked at construction, so an out-of-range value throws IllegalArgumentException before any
     * reader samples with it.
     */
    init {
        require(temperature in 0f..2f) { "temperature must be 0-2, not $temperature" }
        require(topK in 0..100) { "top-k must be 0-100, not $topK" }
        require(topP in 0f..1f) { "top-p must be 0-1, not $topP" }
        require(minP in 0f..1f) { "min-p must be 0-1, not $minP" }
    }

    /** One line describing these settings. */
    fun describe(): String =
        "temp %.2f top-k %d top-p %.2f min-p %.2f".format(Locale.ROOT, temperature, topK, topP, minP)

    companion object {
        /** Low but nonzero temperature. */
        val DEFAULT = Sampling(temperature = 0.3f)

        // Temperature 0, with top-k, top-p and min-p left at their defaults.
        val GREEDY = Sampling(temperature = 0f)
    }
}
