package com.lansavio.ui.debug

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Marks the session's name and notes as the owner's edits, then ends. */
internal suspend fun DebugToolsActivity.markOwnerEditsThenFinish(session: String) {
    // Both lookup and marking run on IO; null here means no recording with that id.
    val marked = withContext(Dispatchers.IO) {
        // No recording with that id: nothing to mark.
        if (sessionDao.getSession(session).first() == null) return@withContext null
        // Marks are stamped with the current wall-clock time in milliseconds.
        insightDao.markOwnersEdits(session, System.currentTimeMillis())
    }
    if (marked == null) Log.w("DebugTools", "mark-owner-edits: no recording $session") else Log.i("DebugTools",
        "mark-owner-edits: $marked of the name and notes of $session marked as the owner's",
    )
    // Ends whether or not the recording was found.
    end()
}
