package com.lansavio.presentation.main

import com.lansavio.domain.model.RecordingLanguage

/** One-off notices the recorder reports to its screen. */
sealed interface RecorderNotice {
    /** Recording under [name]. */
    data class RecordingAs(val name: String) : RecorderNotice
    /** The Life Log was split. */
    data object LifeLogSplit : RecorderNotice
    /** Splitting the Life Log failed. */
    data object LifeLogSplitFailed : RecorderNotice
    /** [wanted] was refused; recording in [instead]. */
    data class LanguageRefused(val wanted: RecordingLanguage, val instead: RecordingLanguage) : RecorderNotice
    /** Recording in [language]. */
    data class RecordingIn(val language: RecordingLanguage) : RecorderNotice
    /** Switching failed. */
    data object SwitchFailed : RecorderNotice
}
