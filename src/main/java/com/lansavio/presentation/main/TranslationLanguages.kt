package com.lansavio.presentation.main

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.TranscriptionSegment

/**
 * The language a transcript was spoken in, as far as it could be detected, and the
 * language it would be translated into.
 *
 * [spoken] is null when nothing could be detected.
 */
data class TranslationLanguages(val spoken: String?, val target: String) {

    /** Whether the transcript is already in the target language. */
    val same: Boolean get() = spoken == target

    companion object {

        /** Roughly how much of the newest text is handed to the detector. */
        const val MAX_CHARS = 2000

        /**
         * Detects the spoken language from the newest complete lines.
         *
         * Lines still in progress are skipped; lines are gathered from the end until about
         * [MAX_CHARS] characters are collected.
         */
        fun of(lines: List<TranscriptionSegment>, target: String): TranslationLanguages {
            val newest = mutableListOf<String>()
            var chars = 0
            for (line in lines.asReversed()) {
                if (!line.isComplete) continue
                newest += line.text
                // The extra 1 counts the space each line is joined with.
                chars += line.text.length + 1
                // The check comes after adding, so the last line may overshoot: lines of 1500 and
                // 800 characters count 1501 + 801 = 2302, and both are kept.
                if (chars >= MAX_CHARS) break
            }

            // Put the collected lines back into the order they were heard in.
            val heard = newest.asReversed().joinToString(" ")

            // When nothing is detected, spoken is null, so same is false.
            return TranslationLanguages(LanguageDetector.detect(heard), target)
        }
    }
}
