package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.SpeechModelId

/** What the escalation announces when it actually starts: the model
 *  that is about to read the audio, and the switch that stops the
 *  run. */
class BetterTranscriptRun(
    val model: SpeechModelId,
    val skip: () -> Unit,
)
