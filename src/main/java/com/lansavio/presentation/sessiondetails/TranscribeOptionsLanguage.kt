package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.language.SpokenLanguage
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.usecase.stt.TranscriptLanguage

/**
 * The spoken language of the segments, paired with whether the session's language is among
 * the segments' languages.
 */
internal fun transcribeOptionsLanguage(
    segments: List<TranscriptionSegment>,
    session: TranscriptionSession,
): Pair<String?, Boolean> =
    SpokenLanguage.of(segments) to
        TranscriptLanguage.isIn(session.language, segments)
