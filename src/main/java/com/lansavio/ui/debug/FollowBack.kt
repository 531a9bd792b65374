package com.lansavio.ui.debug

import android.util.Log

/** Moves the task to the back once [run] has started for [action], waiting at
 * most 5000 ms for the processing service to become protected. */
internal suspend fun DebugToolsActivity.followBack(run: DebugRun, action: String) {
    // The two log callbacks use the DebugTools tag; the last lambda performs the actual move.
    run.toTheBackOnceStarted(
        action,
        processingService.protected,
        5000L,
        { Log.i("DebugTools", it) },
        { Log.w("DebugTools", it) },
        { moveTaskToBack(true) },
    )
}
