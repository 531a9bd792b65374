package com.lansavio.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.lansavio.presentation.sessiondetails.AudioNotice
import com.lansavio.presentation.sessiondetails.SessionDetailsUiState
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel
import com.lansavio.ui.design.NoticeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Shows whatever one-line message the audio side reports, and switches to the text tab to
 * make the text again when asked to.
 *
 * Holds no [Context]: every message is looked up by the screen (composable scope) before
 * the loop starts, so this only has to collect and show.
 *
 * @property transcribedNotice       Message for [AudioNotice.Transcribed].
 * @property keptNotice              Message for [AudioNotice.Kept].
 * @property unkeptNotice            Message for [AudioNotice.Unkept].
 * @property deletedNotice           Message for [AudioNotice.Deleted].
 * @property transcribeStoppedNotice Message for [AudioNotice.TranscribeStopped].
 * @property viewModel               Details' model, asked to make the text again.
 * @property scope                   Screen scope, so showing a message does not hold up the
 *                                   collecting loop.
 * @property uiState                 Read at the moment of the notice, not when it was wired.
 * @property chosenTab               Which tab is showing.
 * @property notices                 The screen's notice model.
 */
internal class AudioNoticeCollector(
    private val transcribedNotice: String,
    private val keptNotice: String,
    private val unkeptNotice: String,
    private val deletedNotice: String,
    private val transcribeStoppedNotice: String,
    private val viewModel: SessionDetailsViewModel,
    private val scope: CoroutineScope,
    private val uiState: State<SessionDetailsUiState>,
    private val chosenTab: MutableIntState,
    private val notices: NoticeState,
) : FlowCollector<AudioNotice> {

    /**
     * Message notices are launched in the screen scope rather than awaited, so this returns at
     * once and the next notice can be collected while a message is still showing.
     */
    override suspend fun emit(value: AudioNotice) {
        when (value) {
            AudioNotice.Transcribed ->
                scope.launch { notices.show(transcribedNotice) }

            // Only when the screen still makes the text again: switch to the text tab and
            // make it again there.
            AudioNotice.TextToMakeAgain -> {
                // The state is read now, not when the collector was built, so a later change to
                // makesTextAgain is respected. When it is false, the notice is dropped and no
                // message is shown.
                if (uiState.value.makesTextAgain) {
                    // The tab is switched before the request, so the text tab is already showing
                    // when making the text again begins.
                    chosenTab.intValue = 1
                    viewModel.makeTextAgain()
                }
            }

            AudioNotice.Unkept ->
                scope.launch { notices.show(unkeptNotice) }
            AudioNotice.Kept ->
                scope.launch { notices.show(keptNotice) }
            AudioNotice.Deleted ->
                scope.launch { notices.show(deletedNotice) }
            AudioNotice.TranscribeStopped ->
                scope.launch { notices.show(transcribeStoppedNotice) }
        }
    }
}
