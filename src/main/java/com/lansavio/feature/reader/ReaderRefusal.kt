package com.lansavio.feature.reader

/** Why a reader must not be loaded; each refusal names its reason. */
enum class ReaderRefusal(val because: String) {
    /**
     * Each phrase ends ReaderRefusedException's message, so it must read as a clause.
     */
    NOT_DOWNLOADED("its files are not on the phone"),

    DAMAGED("its files are damaged or incomplete"),

    UNREADABLE("its files can't be read"),

    CAPTURE("a capture is live or opening"),

    SPEECH_MODEL("a speech model is in memory"),

    AI_MODEL("an AI model is in memory"),
}
