package com.lansavio.domain.usecase.finish

/**
 * One "make this transcript better" escalation step.
 */
interface BetterTranscriptStep {
    /**
     * @param mayChangeModel whether a running model may be changed
     * @param onStart fires when the run begins, with the model that
     *   will read the audio and the switch that stops it
     * @param onProgress fraction done (0..1)
     */
    suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript

    /**
     * The same step, told whether the recording may hold no speech
     * ([mayLackSpeech]). By default the hint is ignored.
     */
    suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
        mayLackSpeech: Boolean,
    ): BetterTranscript = run(sessionId, mayChangeModel, onStart, onProgress)
}
