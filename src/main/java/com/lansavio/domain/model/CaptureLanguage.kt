package com.lansavio.domain.model

/**
 * The language a recording is made in.
 */
interface CaptureLanguage {

    /**
     * What to listen for.
     */
    val current: RecordingLanguage

    /**
     * A wanted tongue the model did not answer for, with the one it listened for instead.
     *
     * Does nothing by default.
     */
    fun refused(wanted: RecordingLanguage, instead: RecordingLanguage) = Unit

    companion object {

        /**
         * Always listens for [RecordingLanguage.ENGLISH_OR_GERMAN].
         */
        val ENGLISH_OR_GERMAN: CaptureLanguage = object : CaptureLanguage {
            // Only current is overridden. refused keeps its default, so a refusal is dropped.
            override val current = RecordingLanguage.ENGLISH_OR_GERMAN
        }
    }
}
