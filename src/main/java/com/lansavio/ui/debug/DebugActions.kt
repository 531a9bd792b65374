package com.lansavio.ui.debug

import android.util.Log
import com.lansavio.ui.ensureIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DebugTools"

/** `seed` writes the demo recordings, to-dos and mind map; `setup` only the starter categories. Ends the activity. */
internal suspend fun setUpDemo(withDemoData: Boolean, activity: DebugToolsActivity) {
    with(activity) {
        withContext(Dispatchers.IO) {
            if (withDemoData) {
                DemoData.seed(
                    this@with, sessionDao, segmentDao, insightDao, todoDao, mindMap, ensureStarterCategories,
                )
            } else {
                ensureStarterCategories.ensureIn(this@with)
            }
        }
        Log.i(TAG, if (withDemoData) "Demo data seeded" else "Starter categories set up")
        end()
    }
}

/** Seeds Malayalam recordings of [kind] with [lines] lines each, through the activity's DAOs and queue. */
internal suspend fun seedMalayalam(kind: String, lines: Int, activity: DebugToolsActivity): MalayalamSeed.Seeded =
    with(activity) {
        MalayalamSeed.seed(kind, lines, sessionDao, segmentDao, insightDao, todoDao, finishingQueue)
    }

/** Transcribes [sessionId] again with the speech model [model], then ends the activity. */
internal suspend fun transcribe(sessionId: String, model: String, activity: DebugToolsActivity, vm: DebugTranscribeViewModel) {
    vm.run(sessionId, model)
    activity.end()
}

/** Puts back the name and notes kept before the last redo of [sessionId], then ends the activity. */
internal suspend fun restoreBeforeRedo(sessionId: String, activity: DebugToolsActivity) {
    val notes = withContext(Dispatchers.IO) {
        activity.insightDao.restoreBeforeRedo(sessionId, System.currentTimeMillis())
    }
    if (notes == null) Log.w(TAG, "restore-before-redo: nothing kept for $sessionId")
    else Log.i(TAG, "restore-before-redo: the name and $notes notes of $sessionId put back")
    activity.end()
}
