package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.StoppedWork
import com.lansavio.presentation.main.runUntilCapture
import kotlin.jvm.internal.Ref

// A capture cancels the search; it is reported as stopped only when nothing was stored yet.
internal suspend fun SessionDetailsViewModel.findTodosAgainRecorderRun(stored: Ref.BooleanRef) {
    // The ref is shared with the search, so this check sees whether results were already stored.
    activeRecorder.current.runUntilCapture(
        { if (!stored.element) stoppedForRecording(StoppedWork.Kind.FIND_TODOS) },
    ) {
        findTodosAgainSearch(stored)
    }
}
