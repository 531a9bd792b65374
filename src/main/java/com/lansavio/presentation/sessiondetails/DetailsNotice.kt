package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.RecordingLanguage

/** The page's results — found todos, stopped actions, and the language or type the user picked. */
sealed interface DetailsNotice {
    data class Found(val found: TodosFound) : DetailsNotice
    data object SearchStopped : DetailsNotice
    data object RewriteStopped : DetailsNotice
    data class LanguageChanged(val language: RecordingLanguage) : DetailsNotice
    /**
     * Carries the type as a name string, whereas LanguageChanged carries a RecordingLanguage
     * value.
     */
    data class TypeChanged(val name: String) : DetailsNotice
}
