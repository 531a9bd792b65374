/*
 * Moves the first-run stage forward on each event, picks the stage to use at launch from the
 * stored stage and the speech files found, and derives the screen and page each stage shows. All
 * of it is pure; atLaunch reuses next so that launch and live events follow the same transitions.
 */
package com.lansavio.domain.firstrun

/**
 * The first-run stage transitions and what each stage shows.
 */
object FirstRunFlow {
    /** Page index for a stage that has no page. */
    const val NO_PAGE = -1

    /**
     * Matches the three page indexes pageIndex returns, 0 to 2; DONE has no page.
     */
    const val PAGE_COUNT = 3

    const val TAP_SHIELD_MS = 700L

    /**
     * An event that does not fit the current stage leaves it unchanged; for example,
     * RECORDING_SAVED during DOWNLOADING stays DOWNLOADING.
     */
    fun next(stage: FirstRunStage, event: FirstRunEvent): FirstRunStage = when (event) {
        FirstRunEvent.DOWNLOAD_TAPPED ->
            if (stage == FirstRunStage.GET_READY) FirstRunStage.DOWNLOADING else stage
        FirstRunEvent.SETUP_DONE ->
            if (stage == FirstRunStage.GET_READY || stage == FirstRunStage.DOWNLOADING) FirstRunStage.READY else stage
        FirstRunEvent.RECORDING_SAVED ->
            if (stage == FirstRunStage.READY) FirstRunStage.DONE else stage
        // Missing speech files send READY or DONE back to GET_READY, while GET_READY and
        // DOWNLOADING stay as they are.
        FirstRunEvent.SPEECH_GONE ->
            if (stage == FirstRunStage.READY || stage == FirstRunStage.DONE) FirstRunStage.GET_READY else stage
    }

    /** The stage to use at launch, given the stored stage and the speech files found. */
    fun atLaunch(stored: FirstRunStage, speech: SpeechFiles, setupDone: Boolean): FirstRunStage = when (speech) {
        SpeechFiles.MISSING -> next(stored, FirstRunEvent.SPEECH_GONE)
        SpeechFiles.PRESENT -> stored
        // Checked files finish setup only from GET_READY or when setupDone is true; for example, a
        // stored DOWNLOADING with setupDone false stays DOWNLOADING.
        SpeechFiles.CHECKED ->
            if (stored == FirstRunStage.GET_READY || setupDone) next(stored, FirstRunEvent.SETUP_DONE) else stored
    }

    fun screen(stage: FirstRunStage, lookedAround: Boolean): FirstRunScreen = when (stage) {
        FirstRunStage.GET_READY -> FirstRunScreen.GET_READY
        FirstRunStage.DOWNLOADING -> FirstRunScreen.GETTING_READY
        FirstRunStage.READY -> if (lookedAround) FirstRunScreen.HOME else FirstRunScreen.GETTING_READY
        FirstRunStage.DONE -> FirstRunScreen.HOME
    }

    fun pageIndex(stage: FirstRunStage): Int = when (stage) {
        FirstRunStage.GET_READY -> 0
        FirstRunStage.DOWNLOADING -> 1
        FirstRunStage.READY -> 2
        FirstRunStage.DONE -> NO_PAGE
    }

    /**
     * The >= comparison follows FirstRunStage's declaration order, so READY and every stage
     * declared after it pass.
     */
    fun quickKeyReady(stage: FirstRunStage, microphoneAllowed: Boolean): Boolean =
        stage >= FirstRunStage.READY && microphoneAllowed

    fun onboardingComplete(stage: FirstRunStage): Boolean = stage >= FirstRunStage.READY

    fun firstRecordingAhead(stage: FirstRunStage): Boolean = stage != FirstRunStage.DONE
}
