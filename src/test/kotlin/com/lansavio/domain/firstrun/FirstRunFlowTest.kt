/*
 * Tests FirstRunFlow's pure functions over stage enums. next moves a stage only on the event that
 * belongs to it. atLaunch reconciles a stored stage with the speech files' state and setupDone.
 * screen and quickKeyReady derive answers from a stage. NudgeLedger is used as a value: shown,
 * faded and answered each return a ledger that the test queries, and stored() gives its persisted
 * map.
 */
package com.lansavio.domain.firstrun

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstRunFlowTest {

    @Test
    fun stagesMoveForwardOnlyOnTheirOwnEvents() {
        var stage = FirstRunStage.GET_READY
        stage = FirstRunFlow.next(stage, FirstRunEvent.RECORDING_SAVED)
        assertEquals(FirstRunStage.GET_READY, stage)
        stage = FirstRunFlow.next(stage, FirstRunEvent.DOWNLOAD_TAPPED)
        assertEquals(FirstRunStage.DOWNLOADING, stage)
        // SPEECH_GONE is ignored while DOWNLOADING, but from DONE it sends the flow back to
        // GET_READY.
        assertEquals(FirstRunStage.DOWNLOADING, FirstRunFlow.next(stage, FirstRunEvent.SPEECH_GONE))
        stage = FirstRunFlow.next(stage, FirstRunEvent.SETUP_DONE)
        assertEquals(FirstRunStage.READY, stage)
        assertEquals(FirstRunScreen.GETTING_READY, FirstRunFlow.screen(stage, lookedAround = false))
        assertEquals(FirstRunScreen.HOME, FirstRunFlow.screen(stage, lookedAround = true))
        stage = FirstRunFlow.next(stage, FirstRunEvent.RECORDING_SAVED)
        assertEquals(FirstRunStage.DONE, stage)
        assertFalse(FirstRunFlow.firstRecordingAhead(stage))
        assertEquals(FirstRunStage.GET_READY, FirstRunFlow.next(stage, FirstRunEvent.SPEECH_GONE))
    }

    @Test
    fun launchChecksTheSpeechFilesAgainstTheStoredStage() {
        // Missing speech files override even a stored DONE with setup finished.
        assertEquals(FirstRunStage.GET_READY, FirstRunFlow.atLaunch(FirstRunStage.DONE, SpeechFiles.MISSING, setupDone = true))
        assertEquals(FirstRunStage.READY, FirstRunFlow.atLaunch(FirstRunStage.GET_READY, SpeechFiles.CHECKED, setupDone = false))
        // With the files checked, DOWNLOADING stays until setupDone is true, and then it becomes
        // READY.
        assertEquals(FirstRunStage.DOWNLOADING, FirstRunFlow.atLaunch(FirstRunStage.DOWNLOADING, SpeechFiles.CHECKED, setupDone = false))
        assertEquals(FirstRunStage.READY, FirstRunFlow.atLaunch(FirstRunStage.DOWNLOADING, SpeechFiles.CHECKED, setupDone = true))
        assertTrue(FirstRunFlow.quickKeyReady(FirstRunStage.READY, microphoneAllowed = true))
        assertFalse(FirstRunFlow.quickKeyReady(FirstRunStage.DOWNLOADING, microphoneAllowed = true))
        // An unknown stored name falls back to GET_READY; a null name with onboarding complete
        // maps to DONE.
        assertEquals(FirstRunStage.GET_READY, FirstRunStage.stored("NO_SUCH_STAGE", onboardingComplete = false))
        assertEquals(FirstRunStage.DONE, FirstRunStage.stored(null, onboardingComplete = true))
    }

    @Test
    fun aShownNudgeFadesAndAnAnsweredOneStays() {
        val shown = NudgeLedger().shown(NudgeId.entries.first(), atMs = 1_000L)
        val id = NudgeId.entries.first()
        assertTrue(shown.onShow(id, 1_000L))
        // nextFadeAtMs is set once a nudge is shown. At that time onShow returns false, and faded
        // marks the nudge GONE unless it was answered.
        val fade = shown.nextFadeAtMs!!
        assertFalse(shown.onShow(id, fade))
        assertEquals(NudgeState.GONE, shown.faded(fade).state(id))
        val accepted = shown.answered(id, accepted = true, atMs = 2_000L)
        assertEquals(NudgeState.ACCEPTED, accepted.faded(fade).state(id))
        // The answer is stored under the nudge's name and the show time under the name plus
        // SHOWN_AT. The two retry keys are removed before comparing, leaving only this nudge's
        // entries.
        assertEquals(mapOf(id.name to "ACCEPTED", "${id.name}${NudgeLedger.SHOWN_AT}" to 1_000L), accepted.stored() - NudgeLedger.MALAYALAM_RETRIED - NudgeLedger.READER_RETRIED)
    }
}
