package com.lansavio.quickkey

import android.content.Context
import android.content.Intent
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.ui.MainActivity

/**
 * An incoming quick-record request.
 *
 * The Quick Settings tile launches [MainActivity] directly and this request
 * travels as launch intent extras.
 */
data class QuickKeyRequest(
    val categoryId: String,
    val stopIfRecording: Boolean,
    /** The language the recording starts in. */
    val language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
) {
    /**
     * Parsing in from() drops blank categories before they get here, so only direct construction
     * with a blank id throws IllegalArgumentException.
     */
    init {
        require(categoryId.isNotBlank()) { "categoryId must not be blank" }
    }

    /** The recorder's state as the quick key observes it. */
    enum class RecorderState { NOT_SET_UP, IDLE, STARTING, RECORDING, SAVING }

    /**
     * What the key does, given the recorder's state. While starting or
     * recording, the key only surfaces the app unless stopIfRecording is set,
     * in which case it cancels the start or stops the recording.
     */
    enum class Action {
        /** Surface the app (first-run setup, or a no-op echo). */
        SHOW,

        /** Start a recording into [QuickKeyRequest.categoryId]. */
        START,

        /** Cancel a recording that is starting but has not started yet. */
        CANCEL_START,

        /** Stop the in-flight recording. */
        STOP,
    }

    /** The action this request performs against [state]. */
    fun actionFor(state: RecorderState): Action = when (state) {
        RecorderState.NOT_SET_UP -> Action.SHOW
        // While the previous recording is still saving, a press starts a new recording rather than
        // waiting.
        RecorderState.SAVING -> Action.START
        RecorderState.IDLE -> Action.START
        // With stopIfRecording false, a second press during start-up just brings the app forward.
        RecorderState.STARTING -> if (stopIfRecording) Action.CANCEL_START else Action.SHOW
        RecorderState.RECORDING -> if (stopIfRecording) Action.STOP else Action.SHOW
    }

    /**
     * The launch intent the tile fires: brings [MainActivity] to the front and
     * carries the request in extras.
     */
    fun toMainActivityIntent(context: Context): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(context, MainActivity::class.java)
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        .putExtra(EXTRA_QUICK_RECORD_CATEGORY, categoryId)
        .putExtra(EXTRA_QUICK_STOP, stopIfRecording)
        .apply { language.code?.let { putExtra(EXTRA_QUICK_RECORD_LANGUAGE, it) } }

    companion object {
        const val EXTRA_QUICK_RECORD_CATEGORY = "com.lansavio.extra.QUICK_RECORD_CATEGORY"
        const val EXTRA_QUICK_STOP = "com.lansavio.extra.QUICK_STOP"
        const val EXTRA_QUICK_RECORD_LANGUAGE = "com.lansavio.extra.QUICK_RECORD_LANGUAGE"

        /**
         * Parse an incoming intent. Returns null for everything that is not a
         * quick-record request: relaunches from recents/history, and
         * missing/blank categories.
         */
        fun from(intent: Intent?): QuickKeyRequest? {
            intent ?: return null
            // A relaunch from recents replays the original extras; rejecting it keeps an old tile
            // press from starting a recording again.
            if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
            // A blank category counts as absent, so parsing returns null instead of tripping the
            // init check.
            val categoryId = intent.getStringExtra(EXTRA_QUICK_RECORD_CATEGORY)?.takeIf { it.isNotBlank() }
                ?: return null
            return QuickKeyRequest(
                categoryId = categoryId,
                stopIfRecording = intent.getBooleanExtra(EXTRA_QUICK_STOP, true),
                language = RecordingLanguage.fromCode(intent.getStringExtra(EXTRA_QUICK_RECORD_LANGUAGE)),
            )
        }
    }
}
