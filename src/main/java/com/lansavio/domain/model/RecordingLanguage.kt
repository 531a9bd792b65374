package com.lansavio.domain.model

/**
 * A language a block can be recorded in, together with the model that transcribes it live.
 */
enum class RecordingLanguage(
    /** ISO 639-1 code. Null when there is no single code for this choice. */
    val code: String?,

    /** The model that transcribes this language live. */
    val liveModel: SpeechModelId,

    /** Whether this language can be written down live. */
    val writesLiveNotes: Boolean,
) {
    /**
     * Declared first so ofLiveModel(PARAKEET_V3) returns this entry rather than Polish or
     * Portuguese. Declaration order also sets the order of choices and nextIn.
     */
    ENGLISH_OR_GERMAN(
        code = null,
        liveModel = SpeechModelId.PARAKEET_V3,
        writesLiveNotes = true,
    ),

    /** Only offered where the phone supports it; see [choices]. */
    MALAYALAM(
        code = "ml",
        liveModel = SpeechModelId.INDICCONFORMER_ML,
        writesLiveNotes = false,
    ),

    POLISH(
        code = "pl",
        liveModel = SpeechModelId.PARAKEET_V3,
        writesLiveNotes = true,
    ),

    PORTUGUESE(
        code = "pt",
        liveModel = SpeechModelId.PARAKEET_V3,
        writesLiveNotes = true,
    ),
    ;

    /** Falls back to [ENGLISH_OR_GERMAN] when Malayalam is not available on this phone. */
    fun usableWith(malayalamOnPhone: Boolean): RecordingLanguage = when {
        this == MALAYALAM && !malayalamOnPhone -> ENGLISH_OR_GERMAN
        else -> this
    }

    /** The language to switch to: Malayalam for English/German, English/German for every other one. */
    val other: RecordingLanguage
        get() = when (this) {
            ENGLISH_OR_GERMAN -> MALAYALAM
            MALAYALAM -> ENGLISH_OR_GERMAN
            POLISH -> ENGLISH_OR_GERMAN
            PORTUGUESE -> ENGLISH_OR_GERMAN
        }

    /**
     * The language after this one in [choices], wrapping around; the first one if this is not among
     * them, and this one if there are none.
     */
    fun nextIn(choices: List<RecordingLanguage>): RecordingLanguage =
        if (choices.isEmpty()) this else choices[(choices.indexOf(this) + 1).mod(choices.size)]

    /**
     * fromCode(null) never matches ENGLISH_OR_GERMAN's own null code and reaches it only through
     * the fallback. LIVE_MODELS holds each model once, in declaration order: PARAKEET_V3, then
     * INDICCONFORMER_ML.
     */
    companion object {
        /** Every model that transcribes some language live. */
        val LIVE_MODELS: Set<SpeechModelId> = entries.mapTo(LinkedHashSet()) { it.liveModel }

        /** Unknown or missing codes resolve to [ENGLISH_OR_GERMAN]. */
        fun fromCode(code: String?): RecordingLanguage =
            entries.firstOrNull { it.code != null && it.code == code } ?: ENGLISH_OR_GERMAN

        /** Null when no language is transcribed live by this model. */
        fun ofLiveModel(model: SpeechModelId): RecordingLanguage? =
            entries.firstOrNull { it.liveModel == model }

        /** The language of a block, judged by its model alone. */
        fun transcribedBy(model: SpeechModelId): RecordingLanguage =
            ofLiveModel(model) ?: ENGLISH_OR_GERMAN

        /**
         * The recording's own language when it has a code, is not Malayalam, and the model is not the
         * Malayalam one but understands that code; otherwise the language judged by the model alone.
         */
        fun transcribedBy(model: SpeechModelId, recording: RecordingLanguage): RecordingLanguage {
            val answer = when {
                // A Malayalam or code-less recording never overrides the model, so the model alone
                // decides.
                recording == MALAYALAM || recording.code == null -> null
                // A block from the Malayalam model is always Malayalam, whatever the recording was
                // set to.
                model == MALAYALAM.liveModel -> null
                model.understands(recording.code) -> recording
                else -> null
            }
            // For example, PARAKEET_V3 with POLISH gives POLISH if the model understands "pl", and
            // ENGLISH_OR_GERMAN otherwise.
            return answer ?: transcribedBy(model)
        }

        /**
         * The languages to offer. Malayalam is left out when translating, and otherwise offered only
         * where the phone supports it or it is the [current] choice.
         */
        fun choices(
            malayalamOnPhone: Boolean,
            // Kept on offer so a session already set to Malayalam can still be shown and left.
            current: RecordingLanguage? = null,
            translates: Boolean = false,
        ): List<RecordingLanguage> =
            entries.filter { language ->
                when (language) {
                    // Translating drops Malayalam even when it is current. choices(false,
                    // MALAYALAM) gives all four entries, but adding translates = true gives three.
                    MALAYALAM -> !translates && (malayalamOnPhone || current == MALAYALAM)
                    else -> true
                }
            }
    }
}
