package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.CaptureState
import kotlinx.coroutines.flow.MutableStateFlow

/** The capture state a data source shows, and the progress of each capture that moves it. */
class CaptureStates(val state: MutableStateFlow<CaptureState>) {
    /** The progress of one capture; it moves [state] only while that capture is [current]. */
    inner class Progress(private val current: () -> Boolean) {
        private fun set(value: CaptureState) {
            if (current()) state.value = value
        }

        /** The microphone delivers audio; the model may still be loading. */
        fun heard() {
            if (state.value == CaptureState.OPENING) set(CaptureState.LISTENING)
        }

        /** The speech model is in and transcribes. */
        fun ready() = set(CaptureState.TRANSCRIBING)

        /** The speech model is being switched; audio waits. */
        fun reloading() = set(CaptureState.LISTENING)
    }
}
