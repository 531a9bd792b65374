package com.lansavio.domain.usecase.stt

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.TranscriptionSegment

/**
 * Whether a transcript was produced in the language now asked about it.
 *
 * Every complete line is checked for Malayalam script against the asked
 * language. Incomplete lines, and lines without any letters, pass.
 */
object TranscriptLanguage {

    fun isIn(language: RecordingLanguage, segments: List<TranscriptionSegment>): Boolean {
        // Only Malayalam or not is told apart; for any other asked language, a line fails only
        // when LanguageDetector reports Malayalam.
        val malayalam = language == RecordingLanguage.MALAYALAM
        // An empty segment list passes.
        return segments.all { line ->
            !line.isComplete || line.text.none { it.isLetter() } ||
                LanguageDetector.isMalayalam(line.text) == malayalam
        }
    }
}
