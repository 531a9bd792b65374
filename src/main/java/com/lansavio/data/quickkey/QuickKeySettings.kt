package com.lansavio.data.quickkey

import com.lansavio.domain.model.RecordingLanguage

/**
 * Persisted settings for the "quick key", which starts a recording right away.
 */
data class QuickKeySettings(
    /** The category a quick record lands in. */
    val categoryId: String = DEFAULT_CATEGORY_ID,
    /** Whether a second press stops the recording. */
    val stopOnSecondPress: Boolean = DEFAULT_STOP_ON_SECOND_PRESS,
    /** The language a quick record starts in. */
    val language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
    /** Epoch-ms of the most recent quick-record press; `null` = never pressed. */
    val lastPressAtMs: Long? = null,
    /** Whether the user has marked the one-time setup as done by hand. */
    val setUpByHand: Boolean = false,
) {
    /**
     * Any blank id throws here, including one read back from storage, so writers must never
     * persist a blank id.
     */
    init {
        require(categoryId.isNotBlank()) { "categoryId must not be blank" }
    }

    /**
     * The repository uses these same constants as read fallbacks, so changing one also changes
     * what unset stored values read as.
     */
    companion object {
        /** Default quick-record category id. */
        const val DEFAULT_CATEGORY_ID: String = "voice-note"

        /** Stop-on-second-press defaults on. */
        const val DEFAULT_STOP_ON_SECOND_PRESS: Boolean = true
    }
}
