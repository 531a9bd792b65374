/*
 * Holds screen state; by default no words, vocabulary missing, live model on phone.
 */
package com.lansavio.presentation.settings

data class WordsUiState(
    val words: List<String> = emptyList(),
    val vocabulary: VocabularyStatus = VocabularyStatus.Missing,
    val liveModelOnPhone: Boolean = true,
    /** The last save failed. */
    val saveFailed: Boolean = false,
)
