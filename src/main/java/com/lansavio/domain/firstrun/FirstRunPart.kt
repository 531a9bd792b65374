package com.lansavio.domain.firstrun

/**
 * The parts the first run downloads.
 */
enum class FirstRunPart(
    /** Needed before the first recording can be made. */
    val beforeFirstRecording: Boolean,
    /** May be dropped from the plan. */
    val droppable: Boolean,
) {
    SPEECH(beforeFirstRecording = true, droppable = false),
    /**
     * The only part that is both needed before the first recording and droppable.
     */
    MALAYALAM(beforeFirstRecording = true, droppable = true),
    AI_MODEL(beforeFirstRecording = false, droppable = false),
    BIGGER_AI_MODEL(beforeFirstRecording = false, droppable = false),
    /**
     * The only part that counts for AI notes without being an AI model.
     */
    READER(beforeFirstRecording = false, droppable = true),
    ;

    /** Needed for AI notes: either AI model or the reader. */
    val forAiNotes: Boolean get() = aiModel || this == READER

    /** One of the AI models. */
    val aiModel: Boolean get() = this == AI_MODEL || this == BIGGER_AI_MODEL
}
