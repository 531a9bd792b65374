package com.lansavio.feature.stt.datasource

/**
 * What the microphone reports about its input: the audio effects on it ([effects]) and the
 * microphones that feed it ([microphones]); null while not known.
 */
data class InputReport(val effects: List<String>?, val microphones: Int?) {
    val isComplete: Boolean get() = effects != null && microphones != null

    /** This report with what [report] knows and this one doesn't. */
    fun updatedBy(report: InputReport) = InputReport(effects ?: report.effects, microphones ?: report.microphones)

    override fun toString() = "effects=${effects?.sorted()?.joinToString("+")?.ifEmpty { "none" } ?: "?"} mics=${microphones ?: "?"}"

    companion object {
        /** No microphone: nothing to report. */
        val NONE = InputReport(emptyList(), 0)

        /** A microphone that has not told yet. */
        val UNKNOWN = InputReport(null, null)
    }
}
