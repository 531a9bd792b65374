@file:JvmName("SessionsViewModelKt")

package com.lansavio.presentation.sessions

import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.presentation.main.ActiveRecorder

/**
 * A null snapshot is not live, but STARTING counts as live here, unlike capturingSessionId.
 */
fun ActiveRecorder.Snapshot?.isLive(): Boolean =
    this != null && activity != ActiveRecorder.Activity.IDLE

/**
 * The id of the session this phone is recording right now, or `null`.
 *
 * A recorder that is idle or still starting captures nothing yet.
 */
fun ActiveRecorder.Snapshot?.capturingSessionId(): String? =
    this
        ?.takeIf { it.activity != ActiveRecorder.Activity.IDLE && it.activity != ActiveRecorder.Activity.STARTING }
        ?.sessionId

/**
 * The language a session is recorded in.
 *
 * A translate capture falls back to English or German unless the language
 * writes live notes itself; otherwise the language is narrowed to what the
 * phone can use.
 */
fun recordingLanguageOf(
    target: RecordTarget,
    language: RecordingLanguage,
    malayalamOnPhone: Boolean,
    translates: Boolean = target == RecordTarget.Translate,
): RecordingLanguage =
    if (translates && !language.writesLiveNotes) {
        // A translate capture without live notes always gets this fallback, whatever
        // malayalamOnPhone is.
        RecordingLanguage.ENGLISH_OR_GERMAN
    } else {
        // Also reached by translate captures whose language writes live notes.
        language.usableWith(malayalamOnPhone)
    }

/**
 * A log line naming the ping's nudge id, its trigger and the counts.
 */
fun pingTriggerLine(missedNotes: Boolean, missed: Int, recordings: Int): String =
    "id=${NudgeId.NOTIFY_PING} trigger=${if (missedNotes) "notes_missed" else "recordings"} " +
        "missed=$missed recordings=$recordings"
