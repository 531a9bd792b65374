/*
 * Runs the notes rewrite through the active recorder's runUntilCapture, sharing a flag that
 * rewriteAndMarkReplaced sets.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.StoppedWork
import com.lansavio.presentation.main.runUntilCapture
import kotlin.jvm.internal.Ref

internal suspend fun SessionDetailsViewModel.runRewriteNotesUntilCapture(replaced: Ref.BooleanRef) {
    activeRecorder.current.runUntilCapture(
        {
            // A stop is reported only while that flag is still false.
            if (!replaced.element) stoppedForRecording(StoppedWork.Kind.REWRITE_NOTES)
        },
    ) { rewriteAndMarkReplaced(replaced) }
}
