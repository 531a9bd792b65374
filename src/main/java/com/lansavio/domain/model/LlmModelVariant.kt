package com.lansavio.domain.model

/**
 * An on-device notes-writer model variant.
 *
 * [writesLiveNotes] marks the variants that may be selected for writing live notes;
 * the others stay in the list so they remain reachable, e.g. for removing files already on disk.
 */
enum class LlmModelVariant(val writesLiveNotes: Boolean = true) {
    /**
     * The default is true, so a new variant joins forLiveNotes unless it passes false.
     */
    Q8_0,
    IQ4_NL,
    QWEN3_5_Q8_0,
    GEMMA4_E2B_Q4_0(writesLiveNotes = false),
    QWEN3_8B_Q4(writesLiveNotes = false);

    companion object {
        /** Variants that write live notes. */
        val forLiveNotes = entries.filter { it.writesLiveNotes }
    }
}
